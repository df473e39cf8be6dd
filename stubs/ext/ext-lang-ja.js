/*
 * Stand-in for the Japanese locale of Ext JS 2.x: the stand-in ext-all.js has no texts to translate.
 */
