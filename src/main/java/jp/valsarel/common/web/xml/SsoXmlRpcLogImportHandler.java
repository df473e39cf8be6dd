/*
 * Answers Sso.logImport by passing kernel log files from the logs directory to SsoManager.saveLog
 * and deleting each file once it is saved. It then calls SsoManager.deleteLog with the setting
 * loaded from NyxManager and returns true. Request parameters are ignored.
 */
package jp.valsarel.common.web.xml;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcLogImportHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;
  private SsoManager ssoManager = null;


  /* Constructors */
  public SsoXmlRpcLogImportHandler(SsoManager ssoManager)
  {
    this.ssoManager = ssoManager;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    try
    {
      // ログファイルのインポート
      File logDir = new File("logs");
      // The relative path resolves against the process working directory. listFiles returns null
      // when that is not a readable directory, which the null check below handles.
      File[] logFiles = logDir.listFiles(new FilenameFilter()
      {
        public boolean accept(File f, String fn)
        {
          if (fn == null)
            return false;

          // matches() must cover the whole name: the prefix, then digit groups of four, two and
          // two joined by hyphens, then an optional hyphen and digits. The unescaped dots in the
          // prefix match any character.
          return fn.matches("nyx.kernel.log.[0-9]{4}-[0-9]{2}-[0-9]{2}-?[0-9]*");
        }
      });

      // 残ログの保存
      if (logFiles != null)
      {
        for (File f : logFiles)
        {
          // Files the process cannot write are skipped and stay in place. A file is deleted only
          // after saveLog returns, so a throw stops the loop and leaves that file for a later
          // call.
          if (f.canWrite())
          {
            ssoManager.saveLog(f);
            f.delete();
          }
        }
      }

      // ログインポート後の削除処理
      ssoManager.deleteLog(nyxManager.loadSetting());

      // True is returned once deleteLog completes, whether or not any file was imported.
      return true;
    }
    catch (NyxException e)
    {
      // Nyx and SQL failures from saving, loading the setting or deleting logs are each wrapped
      // with their cause.
      XmlRpcException xe = new XmlRpcException(e.getMessage());
      xe.initCause(e);
      throw xe;
    }
    catch (SQLException e)
    {
      XmlRpcException xe = new XmlRpcException(e.getMessage());
      xe.initCause(e);
      throw xe;
    }
  }

  public NyxManager getNyxManager()
  {
    return nyxManager;
  }

  public void setNyxManager(NyxManager nyxManager)
  {
    this.nyxManager = nyxManager;
  }

  public String getMethodName()
  {
    return "Sso.logImport";
  }
}
