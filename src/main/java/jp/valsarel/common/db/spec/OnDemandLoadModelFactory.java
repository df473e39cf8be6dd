/*
 * Creates Spring AOP proxies of OnDemandLoad model classes with an OnDemandLoadInterceptor
 * attached, and offers static shortcuts that load models through their NManager. One factory per
 * model class is kept in a map of the shared NyxModelFactoryStore, registered together with an
 * Analysiser for that class. setModelFactoryStore must run before any other static method, since
 * they all read the store. Each new instance receives the class's Analysiser and a FullAccess
 * before being wrapped, and each factory can also hold one cached instance.
 */
package jp.valsarel.common.db.spec;

import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactoryBean;

/**
 *オンデマンド読み込み可能なNyxModelを生成するファクトリクラス
 */
public class OnDemandLoadModelFactory<T> {

    /**
     * Shared by all factories; stays null until setModelFactoryStore is called.
     */
    private static NyxModelFactoryStore   modelFactoryStore = null;

    /** モデルクラス */
    private Class<T> modelClass;

    /** インスタンスに適用するするインターセプター */
    private MethodInterceptor   interceptor;

    /** インスタンスのキャッシュ */
    private T cashe = null;

    /**
     * アナライザを取得
     * @param modelClass
     * @return アナライザオブジェクト
     * @throws NyxException
     */
    protected static Analysiser<?> getAnalyser(Class<?> modelClass) throws NyxException {
        // On a miss, getInstance registers a factory and an Analysiser for the class, and then the
        // map is read again.
        Map<Class<?>, Analysiser<?>> analysiserMap = modelFactoryStore.getAnalysiserMap();
        Analysiser<?> analysiser = analysiserMap.get(modelClass);

        if(analysiser != null) return analysiser;

        getInstance(modelClass);
        return analysiserMap.get(modelClass);
    }

    /**
     * プライベートコンストラクタ
     * @param modelClass モデルクラス
     */
    private OnDemandLoadModelFactory(Class<T> modelClass){
        // Only classes implementing OnDemandLoad are accepted, because newInstance casts the
        // created object to OnDemandLoad.
        if(!OnDemandLoad.class.isAssignableFrom(modelClass)){
            throw new IllegalArgumentException("modelClass is assignable from "+OnDemandLoad.class.getName());
        }

        this.modelClass = modelClass;
        // One interceptor per factory, used as advice by every proxy this factory creates.
        this.interceptor = new OnDemandLoadInterceptor();
    }

    /**
     * オンデマンド読み込み機能を持つNyxModelのファクトリを返す。キャッシュ済みの場合キャッシュが返る。
     * @param modelClass 対象クラス
     * @return 対象クラスのファクトリ
     * @throws NyxException
     */
    @SuppressWarnings("unchecked")
    public static <T> OnDemandLoadModelFactory<T> getInstance(Class<T> modelClass) throws NyxException{

        Map<Class<?>,OnDemandLoadModelFactory<?>> factoryMap = modelFactoryStore.getOnDemandLoadModelFactoryMap();

        // The factory and its Analysiser are registered together only on the first request for a
        // class; later calls return the stored factory.
        if( !factoryMap.containsKey(modelClass) ){
            // キャッシュに登録されていなければ、インスタンスを生成しキャッシュに登録する
            OnDemandLoadModelFactory<T> factory = new OnDemandLoadModelFactory<T>(modelClass);
            factoryMap.put(modelClass, factory);

            Map<Class<?>,Analysiser<?>> analysiserMap = modelFactoryStore.getAnalysiserMap();
            analysiserMap.put(modelClass, new Analysiser<T>(modelClass));
            return factory;
        }
        return (OnDemandLoadModelFactory<T>)factoryMap.get(modelClass);
    }

    /**
     * 対象クラスのインスタンスを生成する
     * @param modelClass 対象クラス
     * @return modelClassで指定したクラスのインスタンス
     * @throws NyxException
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> modelClass) throws NyxException{
        @SuppressWarnings("rawtypes")
        OnDemandLoadModelFactory factory = getInstance(modelClass);
        return (T)factory.newInstance();
    }

    /**
     * 対象のクラスのインスタンスをDBから読み込み、リストで返す。
     * @param modelClass 対象クラス
     * @param conditions SELECT文のWHERE句を構成するための条件を含むコンディションリスト
     * @param readOnly SELECTしたデータを更新させないのであればtrue
     * @param offset	取得するデータの開始位置。
     * @param limit	取得するデータの件数。データをすべて取得する場合は-1を指定。
     * @return 対象クラスのインスタンスのリスト
     * @throws NyxException
     */
    public static <T> List<T> loadInstance(Class<T> modelClass, ConditionList conditions, boolean readOnly, int offset, int limit) throws NyxException{
        // A null access is passed on to the manager unchanged.
        return loadInstance(modelClass, conditions,null,readOnly,offset, limit);
    }

    /**
     * 対象のクラスのインスタンスをDBから読み込み、リストで返す。
     * @param modelClass 対象クラス
     * @param conditions SELECT文のWHERE句を構成するための条件を含むコンディションリスト
     * @param access アクセス権
     * @param readOnly SELECTしたデータを更新させないのであればtrue
     * @param offset	取得するデータの開始位置。
     * @param limit	取得するデータの件数。データをすべて取得する場合は-1を指定。
     * @return 対象クラスのインスタンスのリスト
     * @throws NyxException
     */
    public static <T> List<T> loadInstance(Class<T> modelClass, ConditionList conditions, Access access, boolean readOnly, int offset, int limit) throws NyxException{
        NManager<T> manager = NManagerFactory.getNManager(modelClass);
        // A null condition list is replaced by an empty one, so the manager always receives a
        // list.
        if(conditions==null){
            conditions = new ConditionList();
        }
        return manager.load(conditions,access,readOnly,offset,limit);
    }

    /**
     * 対象のクラスのインスタンスをDBから読み込み、単一のインスタンスを返す。
     * @param modelClass 対象クラス
     * @param columnName SELECT文のWHERE句の対象カラムの名称
     * @param columnValue SELECT文のWHERE句の対象カラムに対する条件値
     * @param readOnly SELECTしたデータを更新させないのであればtrue
     * @return 対象クラスのインスタンス
     * @throws NyxException
     */
    public static <T> T loadInstance(Class<T> modelClass, String columnName, Object columnValue, boolean readOnly) throws NyxException{
        return loadInstance(modelClass, columnName, columnValue, null,readOnly);
    }

    /**
     * 対象のクラスのインスタンスをDBから読み込み、単一のインスタンスを返す。
     * @param modelClass 対象クラス
     * @param columnName SELECT文のWHERE句の対象カラムの名称
     * @param columnValue SELECT文のWHERE句の対象カラムに対する条件値
     * @param access アクセス権
     * @param readOnly SELECTしたデータを更新させないのであればtrue
     * @return 対象クラスのインスタンス
     * @throws NyxException
     */
    public static <T> T loadInstance(Class<T> modelClass, String columnName, Object columnValue, Access access ,boolean readOnly) throws NyxException{
        NManager<T> manager = NManagerFactory.getNManager(modelClass);
        ConditionList conditions = new ConditionList();
        // A single condition on one column, for example ("id", 5), and the manager returns one
        // instance instead of a list.
        conditions.add(new Condition(modelClass, columnName, columnValue));

        return manager.load(conditions,access,readOnly);
    }

    /**
     * 対象のクラスのインスタンスを新たに生成しキャッシュにする。
     * @param modelClass 対象クラス
     * @return 対象クラスのインスタンス
     * @throws NyxException
     */
    @SuppressWarnings("unchecked")
    public static <T> T initCashedInstance(Class<T> modelClass) throws NyxException{
        OnDemandLoadModelFactory<T> factory = (OnDemandLoadModelFactory<T>)getInstance(modelClass);

        // Always replaces any cached instance, unlike getCashedInstance, which creates one only
        // when none exists.
        factory.cashe = (T)factory.newInstance();

        return factory.cashe;
    }

    /**
     * キャッシュがあればキャッシュから取り出し、なければ生成しキャッシュにして返す
     * @param modelClass 対象クラス
     * @return modelClassで指定したクラスのインスタンス
     * @throws NyxException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCashedInstance(Class<T> modelClass) throws NyxException{
        OnDemandLoadModelFactory<T> factory = (OnDemandLoadModelFactory<T>)getInstance(modelClass);

        // The first call creates and caches the instance; later calls return that same proxy.
        if(factory.cashe == null){
            factory.cashe = (T)factory.newInstance();
        }

        return factory.cashe;
    }

    /**
     * 対象クラスのインスタンスを生成
     * @return 対象クラスの新しいインスタンス
     * @throws NyxException
     */
    public T newInstance() throws NyxException {

        try {

            // A new ProxyFactoryBean is built for each instance, so proxies share only the
            // interceptor.
            ProxyFactoryBean bean = new ProxyFactoryBean();

            // Class.newInstance needs an accessible no-argument constructor. Its failures, like
            // the casts below, end up wrapped in the NyxException thrown at 455.
            Object obj = modelClass.newInstance();

            Map<Class<?>,Analysiser<?>> analysiserMap = modelFactoryStore.getAnalysiserMap();
            ((OnDemandLoad)obj).setAnalysiser(analysiserMap.get(modelClass));
            ((OnDemandLoad)obj).setAccess(new FullAccess());

            bean.setTarget(obj);
            bean.addAdvice(interceptor);
            // Class-based proxying produces a subclass of the model class, which is what lets the
            // proxy be cast to T. It also means the model class must not be final.
            bean.setProxyTargetClass(true);
            @SuppressWarnings("unchecked")
            T model = (T)bean.getObject();

            return model;

        } catch (Exception e) {
            // Any failure while creating, setting up or wrapping the instance is reported as a
            // NyxException with the cause kept.
            throw new NyxException(e);
        }
    }

    /**
     * Replaces the store for every factory at once; maps already held by earlier factories are not
     * moved.
     */
    public static void setModelFactoryStore(NyxModelFactoryStore store){
        modelFactoryStore = store;
    }
}
