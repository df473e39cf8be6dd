/*
 * Wraps a commons-logging Log for a given class, and runs NyxLicense.validLicense() once, when the
 * class is first initialised.
 */
package jp.valsarel.common.log;

import jp.valsarel.NyxLicense;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerUtil
{
  protected Log logger = null;

  static {
	  NyxLicense.validLicense();
  }
  
  public LoggerUtil(Class name)
  {
    this.logger = LogFactory.getLog(name);
  }

  public Log getLogger() {
    return this.logger;
  }
}
