/*
 * Base class for the control tags; it supplies an empty initialization script.
 */
package jp.valsarel.pkg.common.taglib.control;

import jp.valsarel.pkg.common.taglib.NTag;

public class NControlTag extends NTag {

    protected String getInitJs() {
        return "";
    }

}
