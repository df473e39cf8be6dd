/*
 * Holds the caches the factories share: factories by data source name, model factories and
 * analysers by class, and the verbose flag.
 */
package jp.valsarel.common.db.spec;

import java.util.Map;

public interface NyxModelFactoryStore {

	public Map<String, NManagerFactory> getNManagerFactoryMap();

	public Map<Class<?>, OnDemandLoadModelFactory<?>> getOnDemandLoadModelFactoryMap();

	public Map<Class<?>, Analysiser<?>> getAnalysiserMap();

	public boolean getVerbose();

	public void setVerbose(boolean verbose);
}
