package jp.valsarel.heart;

import java.util.Set;

/**
 * 心。
 *
 */
public interface Heart {
    
    /**
     * この心に湧いている感情の集合を取得します
     */
    Set<Feel> getFeels();
    
    /**
     * この心にくっついている心情の集合を取得します
     */
    Set<Mind> getMinds();
}
