/*
 * Hands out client sockets to the host and port described by a ClientSocketParam key, either plain
 * or TLS. The pool constructor builds the inner factory once. That factory points the CA data
 * source at the JDBC settings, initialises the CA manager, and installs the manager's SSL socket
 * factory as the JVM-wide default for HttpsURLConnection. Each borrow then calls the factory
 * directly, so every call opens a new connected socket whose read timeout comes from the same
 * settings map.
 */
package jp.valsarel.pkg.sso.spec;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.util.NumberUtility;
import jp.valsarel.pkg.ca.db.CaManager;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.StackKeyedObjectPool;
import org.springframework.context.ApplicationContext;

@SuppressWarnings({ "deprecation", "unchecked" })
public class ClientSocketPool extends StackKeyedObjectPool {
	private class ClientSocketFactory extends BaseKeyedPoolableObjectFactory {
		private static final String ATTR_CADATASOURCE = "caDataSource";
		private CaManager caManager;
		private Access access;
		private boolean initCaManager = false;
		private Map<String, Setting> nyx;
		private NumberUtility numUtil = new NumberUtility();

		/**
		 * The data source is configured by reflection before caManager.init, so the CA manager
		 * starts against the configured database. initCaManager is still false at this point, so
		 * the setup branch runs on every construction.
		 */
		private ClientSocketFactory(ApplicationContext context,
				Map<String, Setting> nyx) throws NyxException {
			if (!initCaManager) {
				DataSource caDs = (DataSource) context.getBean(ATTR_CADATASOURCE);
				// Setters are looked up by name on the concrete DataSource class. If a setter is
				// missing, or a setting entry is absent so get returns null, the exception is
				// rethrown as NyxException.
				try {
					Method drvierMethod = caDs.getClass().getMethod(
							"setDriverClassName", String.class);
					drvierMethod.invoke(caDs,
							nyx.get("ca_jdbc_driver")
									.getValue());
					Method urlMethod = caDs.getClass().getMethod("setUrl",
							String.class);
					urlMethod.invoke(caDs,
							nyx.get("ca_jdbc_url")
									.getValue());
					Method userMethod = caDs.getClass().getMethod(
							"setUsername", String.class);
					userMethod.invoke(caDs,
							nyx.get("ca_jdbc_user")
									.getValue());
					Method passdMethod = caDs.getClass().getMethod(
							"setPassword", String.class);
					passdMethod.invoke(caDs,
							nyx.get("ca_jdbc_pass")
									.getValue());
				} catch (Exception e) {
					throw new NyxException(e);
				}
			}

			this.nyx = nyx;
			this.caManager = (CaManager) context.getBean("caManager");
			this.caManager.init(context);

			this.access = AccessFactory.createAccess(PersonalAccess.class);
			ConditionList conditions = new ConditionList(this.access);
			SSLSocketFactory sslConn = this.caManager
					.generateSSLSocketFactory(conditions);
			// This replaces the default SSL factory for every HttpsURLConnection in the JVM, not
			// only for sockets made by this pool.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslConn);

		}

		@Override
		public Object makeObject(Object obj) throws Exception {
			ClientSocketParam param = (ClientSocketParam) obj;
			if (!param.isSsl()) {
				// The timeout is in milliseconds, and 45 * 1000 is the fallback value handed to
				// parseInt.
				Socket socket = new Socket(param.getHost(), param.getPort());
				socket.setSoTimeout(numUtil.parseInt(nyx.get(
						"kernel_proxysocket_timeout")
						.getValue(), 45 * 1000));
				return socket;
			} else {
				// A fresh SSLSocketFactory is generated for each TLS socket rather than reusing
				// the one built in the constructor.
				ConditionList conditions = new ConditionList(access);
				SSLSocketFactory sslConn = caManager
						.generateSSLSocketFactory(conditions);
				SSLSocket socket = (SSLSocket) sslConn.createSocket(param
						.getHost(), param.getPort());
				socket.setSoTimeout(numUtil.parseInt(nyx.get(
						"kernel_proxysocket_timeout")
						.getValue(), 45 * 1000));
				// Forcing the handshake here makes certificate or protocol failures throw from
				// makeObject, at borrow time, instead of on the first read or write.
				socket.startHandshake(); // ここでSSL処理が実行
				return socket;
			}
		}
	}

	public ClientSocketPool(int demand, int initSize, ApplicationContext context,
			Map<String, Setting> nyx) throws NyxException {
		super();
		// These are fields inherited from StackKeyedObjectPool. demand caps the idle objects kept
		// per key, and initSize sets the starting capacity of each key's idle stack.
		this._factory = new ClientSocketFactory(context, nyx);
		this._maxSleeping = demand;
		this._initSleepingCapacity = initSize;
	}

	// This method never consults the idle stacks: each call builds a new socket from the key
	// through the factory, and the synchronized modifier serialises socket creation across
	// threads.
	public synchronized Object borrowObject(Object obj) throws Exception {
		return ((Socket) this._factory.makeObject(obj));
	}
}
