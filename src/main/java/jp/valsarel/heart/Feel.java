package jp.valsarel.heart;

/**
 * 感情
 *
 */
public interface Feel {
    //ここでは何も定義しない
}
