/*
 * Handles the XML-RPC method "NyxSetting.setNyx", which edits one named setting. It loads the
 * NyxSetting model and reads three string parameters: name, value and edit mode. It dispatches on
 * the edit mode and, for every mode except "addname", uses checkEntory to require a writable
 * entry. It then changes the model, saves it through an NManager, and only then applies the same
 * change to the injected NyxManager. setNyxManager must be called before execute handles any valid
 * edit mode.
 */
package jp.valsarel.common.web.xml;

import java.sql.SQLException;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class NyxXmlRpcSetNyxHandler
	implements NxyXmlRpcHandler
{
	private NyxManager nyxManager;

	public NyxXmlRpcSetNyxHandler()
	{}

	/**
	 * XmlRpcからのリクエスト処理メソッドです。
	 * @param req XmlRpcリクエスト
	 * @return 処理結果
	 * @throws XmlRpcException 例外
	 */
	public Object execute(XmlRpcRequest req)
		throws XmlRpcException
	{
		NyxSetting settingManager;
		try
		{
			// getSettingMap is called inside this NyxException handler, so a failure in it reaches
			// the caller as an XmlRpcException before the parameters are even checked.
			settingManager = (NyxSetting)OnDemandLoadModelFactory.newInstance(NyxSetting.class);
			settingManager.getSettingMap();
		}
		catch (NyxException e)
		{
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}

		// Only the count is checked: extra parameters are ignored, and a non-String argument fails
		// on the casts below with a ClassCastException rather than an XmlRpcException.
		if (req.getParameterCount() < 3)
		{
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");
		}

		String name = (String)req.getParameter(0);
		String value = (String)req.getParameter(1);
		String editMode = (String)req.getParameter(2);

		NManager<NyxSetting> nManager;
		try
		{
			nManager = NManagerFactory.getNManager(NyxSetting.class);
		}
		catch (NyxException e)
		{
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}

		try
		{
			// The mode is looked up once, before dispatch. For an unknown name it is null, which
			// checkEntory rejects. "addname" skips that check because the name must not exist yet.
			String mode = settingManager.getSettingMode(name);

			if ("setvalue".equals(editMode))
			{
				checkEntory(mode, name);
				settingManager.setSettingValue(name, value);
				// The shared NyxManager is updated only after save returns, so an SQLException
				// leaves its map unchanged. The same model, save and mirror order repeats in each
				// branch below.
				nManager.save(settingManager);
				// the same change in the setting map that NyxManager holders (getNyx, filters) share
				nyxManager.setSettingValue(name, value);

				return "Set Value Successed.";
			}
			else if ("setdisplay".equals(editMode))
			{
				checkEntory(mode, name);
				settingManager.setSettingDisplay(name, value);
				nManager.save(settingManager);
				nyxManager.setSettingDisplay(name, value);

				return "Set Display Successed.";
			}
			else if ("setmode".equals(editMode))
			{
				checkEntory(mode, name);
				settingManager.setSettingMode(name, value);
				nManager.save(settingManager);
				nyxManager.setSettingMode(name, value);

				return "Set Mode Successed.";
			}
			else if ("setparent".equals(editMode))
			{
				checkEntory(mode, name);
				settingManager.setSettingParent(name, value);
				nManager.save(settingManager);
				nyxManager.setSettingParent(name, value);

				return "Set Parent Successed.";
			}
			else if ("setmodify".equals(editMode))
			{
				checkEntory(mode, name);
				settingManager.setSettingModify(name, value);
				nManager.save(settingManager);
				nyxManager.setSettingModify(name, value);

				return "Set Modify Successed.";
			}
			else if ("delname".equals(editMode))
			{
				checkEntory(mode, name);
				// The stored Setting row is deleted through a separate NManager for Setting before
				// the name leaves the map and the map is saved.
				NManagerFactory.getNManager(Setting.class).delete(settingManager.getSettingMap().get(name));
				settingManager.removeSetting(name);
				nManager.save(settingManager);
				nyxManager.removeSetting(name);

				return "Del Name Successed.";
			}
			else if ("addname".equals(editMode))
			{
				Setting newSetting = (Setting)OnDemandLoadModelFactory.getInstance(Setting.class).newInstance();
				newSetting.setName(name);
				newSetting.setDisplay(" ");
				// New entries default to mode "rw", so later edits by name pass checkEntory.
				newSetting.setMode("rw");
				newSetting.setModify("text");
				newSetting.setValue(value);
				// A false result means the name already exists, and it is reported as "Found
				// name".
				if (!settingManager.addSettingValue(newSetting))
				{
					throw new XmlRpcException("Found name.(" + name + ")");
				}

				nManager.save(settingManager);
				// The NyxManager receives the object from getOriginal, not the model instance that
				// was saved.
				nyxManager.addSettingValue((Setting)newSetting.getOriginal());

				return "Add Name Successed.";
			}
			else
			{
				throw new XmlRpcException("Unsupported edit mode.(" + editMode + ")");
			}
		}
		catch (SQLException e)
		{
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
		catch (NyxException e)
		{
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
	}

	/**
	 * Accepts only the modes "rw" and "w". For example, a null mode gives "Not found name",
	 * "title" gives "This title name", and "r" gives "Not write name".
	 */
	private void checkEntory(String mode, String name)
		throws XmlRpcException
	{
		if (mode == null)
		{
			throw new XmlRpcException("Not found name.(" + name + ")");
		}
		else if ("title".equals(mode))
		{
			throw new XmlRpcException("This title name.(" + name + ")");
		}
		else if (!"rw".equals(mode) && !"w".equals(mode))
		{
			throw new XmlRpcException("Not write name.(" + name + ")");
		}
	}

	/**
	 * このハンドラのメソッド名を返します。
	 * @return メソッド名
	 */
	public String getMethodName()
	{
		// The XML-RPC method name under which this handler answers requests.
		return "NyxSetting.setNyx";
	}

	public NyxManager getNyxManager()
	{
		return this.nyxManager;
	}

	public void setNyxManager(NyxManager nyxManager)
	{
		this.nyxManager = nyxManager;
	}

}
