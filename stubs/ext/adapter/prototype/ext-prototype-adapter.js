/*
 * Stand-in for the Prototype adapter of Ext JS 2.x: the stand-in ext-all.js works on the DOM alone.
 */
