/*
 * Wraps OnDemandLoad model objects so that related elements are fetched from the database the
 * first time an annotated getter is called, and unwrapped when getOriginal is called. Calls on
 * objects that are not OnDemandLoad go straight through. For a getter, the real method runs first,
 * then loadReleatedObject checks the ReleatedColumn annotation and the loaded flag the target
 * keeps per relation name. It builds conditions from the target's related-column getters, queries
 * the manager chosen from the getter's generic return type, and fills the returned container in
 * place. The loaded flag is set only after a Collection or Map was filled.
 */
package jp.valsarel.common.db.spec;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import jp.valsarel.NyxException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * オンデマンド読み込み機能をもったNyxModelのオブジェクトのMethodInterceptor
 */
public class OnDemandLoadInterceptor implements MethodInterceptor, Serializable{

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -4445994725016048021L;

    /**
     * Protected, so instances come from this package, such as the model factory, or from
     * subclasses.
     */
    protected OnDemandLoadInterceptor(){

    }

    /*
     * (非 Javadoc)
     * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {

        Method    method = invocation.getMethod();
        String methodName = method.getName();
        Object       obj  = invocation.getThis();

        // OnDemandLoadでない場合は動作しない。
        if(!(obj instanceof OnDemandLoad<?>)){
            return invocation.proceed();
        }

        @SuppressWarnings("unchecked")
        OnDemandLoad<Serializable> thisObj = (OnDemandLoad<Serializable>)obj;

        // getOriginalの場合は関連要素をオリジナルに置き換える
        if (methodName.equals("getOriginal")){
            // The real getOriginal runs after every loaded related element inside this object's
            // collections and maps is swapped for that element's getOriginal() result.
            Analysiser<?> ana = thisObj.getAnalysiser();
            // Only analysed columns of type RELEATED are handled; every other column is left
            // untouched before getOriginal runs.
            int n = ana.size();

            for(int i=0;i<n;i++){
                Analysiser<?>.Result r = ana.getResult(i);
                if(r.getType() == Analysiser.ColumnType.RELEATED){

                    Method rGetter = r.getGetter();
                    // The value read here goes through loadReleatedObject, so a relation that is
                    // not yet loaded is filled from the database before its elements are
                    // unwrapped.
                    Object       ro = rGetter.invoke(thisObj, Analysiser.GETTER_PARAM);
                    ro = loadReleatedObject(ro, rGetter, thisObj);

                    // コレクションの場合は型チェックを行う
                    if(ro instanceof Collection<?>){
                        // The elements are copied out and then written back into the same
                        // container, so the object held by the model is changed in place rather
                        // than replaced. Example: [a, "x"], with a an OnDemandLoad, becomes
                        // [a.getOriginal(), "x"].
                        List<Object> bf = new ArrayList<Object>();
                        for(Object o : (Collection<?>)ro){
                            if(!(o instanceof OnDemandLoad<?>)){
                                bf.add(o);
                            }else{
                                bf.add(((OnDemandLoad<?>)o).getOriginal());
                            }
                        }
                        ((Collection<Object>)ro).clear();
                        ((Collection<Object>)ro).addAll(bf);
                    }

                    // マップの場合は型チェックを行う
                    if(ro instanceof Map<?,?>){
                        // For a getter returning Map<K,V>, t[0] is K and t[1] is V. Both are cast
                        // to Class, so the type arguments must be plain classes.
                        Type[] t = getGenericReturnParamType(rGetter);
                        Map<Object,Object> bf = new HashMap<Object, Object>();

                        // The key pass runs only when the declared key type is an OnDemandLoad
                        // class. Keys that are not OnDemandLoad instances are copied unchanged
                        // with their values.
                        if(OnDemandLoad.class.isAssignableFrom((Class<?>)t[0])){
                            for(Object k : ((Map<?,?>)ro).keySet()){
                                Object v = ((Map<?,?>)ro).get(k);
                                if(!(k instanceof OnDemandLoad<?>)){
                                    bf.put(k,v);
                                }else{
                                   bf.put(((OnDemandLoad<?>)k).getOriginal(), v);
                               }
                            }
                        }

                        // When both key and value types are OnDemandLoad, this pass reads from a
                        // copy of the bf entries already put by the key pass, so only the values
                        // are replaced and the original keys are kept.
                        if(OnDemandLoad.class.isAssignableFrom((Class<?>)t[1])){
                            // If the key pass put nothing, values are read from the container
                            // itself. Example: Map<Model,Model> {k1->v1} gives
                            // k1.getOriginal()->v1 after the key pass and
                            // k1.getOriginal()->v1.getOriginal() after this pass.
                            Map<?,?> src = bf.isEmpty() ? (Map<?,?>)ro : new HashMap<Object, Object>(bf);
                            for(Object k : src.keySet()){
                                Object v = src.get(k);
                                if(!(v instanceof OnDemandLoad<?>)){
                                    bf.put(k,v);
                                }else{
                                   bf.put(k,((OnDemandLoad<?>)v).getOriginal());
                               }
                            }
                        }
                        ((Map<Object,Object>)ro).clear();
                        ((Map<Object,Object>)ro).putAll(bf);
                    }
                }
            }
            return invocation.proceed();
        }

        // getterメソッドの場合
        if (Analysiser.isGetterMethod(methodName)) {
            // The real getter runs first, and its return value is the container that
            // loadReleatedObject fills.
            Object ret = invocation.proceed();
            return loadReleatedObject(ret, method, thisObj);
        }
        else
        {
            return invocation.proceed();
        }
    }

    /**
     * オンデマンドアノテーションが存在する場合に、アノテーション片方のクエリを実行し、関連を持つ要素を読み込む
     * @param ret
     * @param method
     * @param thisObj
     * @return
     * @throws NyxException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object loadReleatedObject(Object ret, Method method, OnDemandLoad<?> thisObj)
            throws NyxException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, SecurityException, NoSuchMethodException
    {
        // ReleatedColumnアノテーションが付加されていない場合は対象外なので戻す
        ReleatedColumn col = method.getAnnotation(ReleatedColumn.class);
        // Getters without ReleatedColumn, which covers ordinary property getters, return their
        // value untouched.
        if (col == null) {
            return ret;
        }

        Analysiser<?> analysiser = thisObj.getAnalysiser();
        // The annotation's name must match an analysed column; that column supplies the join
        // columns and their getters.
        Analysiser<?>.Result colRes = analysiser.getResult(analysiser.indexOf(col.name()));

        // The per-name flag stops a second query, which would otherwise add the same rows to the
        // container again on every call.
        if(thisObj.isLoaded(col.name())){
            return ret;
        }

        NManager<?> manager = getNManager(method);
        // This happens when no type argument of the getter's return type is an OnDemandLoad class,
        // for example a raw List.
        if(manager == null){
            throw new NyxException("Unsupported on demand load. "+method);
        }

        ConditionList conditions = new ConditionList();
        String[] releatedColumn = colRes.getReleatedColumn();
        Method[] releatedColumnMethod = colRes.getReleatedColumnGetter();

        // The column names and getters are parallel arrays. A null getter skips its column. Each
        // other column adds one condition pairing the column name with the current value of the
        // target's property.
        for(int j=0;j<releatedColumn.length;j++){
            if(releatedColumnMethod[j] != null){
                Object cv = releatedColumnMethod[j].invoke(thisObj);
                conditions.add(new Condition(thisObj.getClass(), releatedColumn[j], cv));
            }
        }

        if(ret instanceof Collection<?>){
            Collection<Object> c = (Collection<Object>)ret;
            @SuppressWarnings("rawtypes")
            List loaded = manager.load(conditions, thisObj.getAccessSource(), col.queryTableName(),thisObj.isSessionDisable(),0,-1);
            c.addAll(loaded);
            thisObj.setLoaded(col.name(),true);
            return c;

        }else if(ret instanceof Map<?,?>){
            Map<Object,Object> map = ((Map<Object,Object>)ret);
            @SuppressWarnings("rawtypes")
            List loaded = manager.load(conditions, thisObj.getAccessSource(), col.queryTableName(),thisObj.isSessionDisable(),0,-1);

            for(Object lo : loaded){
                // The key comes from a no-argument method named by mapKeyMethodName on each loaded
                // element's runtime class. With the default empty name, getMethod throws
                // NoSuchMethodException.
                Method keyGetter = lo.getClass().getMethod(col.mapKeyMethodName());
                Object          key   = keyGetter.invoke(lo);
                // A sorted map with natural ordering, such as a TreeMap without a comparator,
                // throws NullPointerException on a null key, so those rows are dropped instead.
                if(key == null && ret instanceof SortedMap<?,?> && ((SortedMap<?,?>)ret).comparator() == null){
                    continue;
                }
                map.put(key, lo);
            }

            thisObj.setLoaded(col.name(),true);
            return map;
        }
        // Other return types, including null, come back as they are, and the flag stays unset, so
        // the check repeats on the next call.
        return ret;
    }

    /**
     * 引数のメソッドの返り値の型からジェネリック引数の型を取り出す。
     * @param method 対象メソッドのMethod
     * @return 取り出したジェネリック引数の型（1つの場合長さ1の配列）
     */
    private Type[] getGenericReturnParamType(Method method)
    {
        // List<E> gives [E], Map<K,V> gives [K,V], and a non-parameterized type gives a
        // one-element array holding that type itself.
        Type rt = method.getGenericReturnType();
        if(rt instanceof ParameterizedType)
        {
            return ((ParameterizedType)rt).getActualTypeArguments();
        }
        else{
            return new Type[]{rt};
        }
    }

    /**
     * NManagerを返す。
     * @param method
     * @return
     * @throws NyxException
     */
    private NManager<?> getNManager(Method method) throws NyxException
    {
        Type [] pType = getGenericReturnParamType(method);

        for(int i=0;i<pType.length;i++){
            // The first type argument that is an OnDemandLoad class picks the manager. For
            // Map<String, Model> that is Model.
            if(!OnDemandLoad.class.isAssignableFrom((Class<?>)pType[i]))continue;

            return NManagerFactory.getNManager((Class<?>)pType[i]);
        }
        return null;
    }
}
