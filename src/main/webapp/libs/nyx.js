/*
 * Nyx WEB標準ライブラリ: the script functions that the nyx tag library writes calls to
 * (openDialog, doDialog, setItems, layUpdate).
 *
 * The header tag loads Prototype (whose $ takes a bare id, and Form.serialize calls it) but the
 * dialog tags call $('#id') the jQuery way. So this file, loaded after Prototype, loads jQuery and
 * jQuery UI from libs/jquery/ beside it and puts a $ that hands '#...' and '<...>' strings,
 * functions and jQuery objects to jQuery and everything else to Prototype's $.
 */
var nyxPrototype$ = window.$;

window.$ = function(a){
	if(!nyxPrototype$ || typeof a == 'function' || (a && a.jquery) || (typeof a == 'string' && /^\s*[#<]/.test(a))){
		return jQuery.apply(this, arguments);
	}
	return nyxPrototype$.apply(this, arguments);
};

if(!window.jQuery && document.currentScript){
	(function(){
		var lib = document.currentScript.src.replace(/nyx\.js(\?.*)?$/, 'jquery/');
		document.write('<link rel="stylesheet" type="text/css" href="' + lib + 'jquery-ui.min.css">'
			// the table cells of the tags take the theme's dialog classes for their look only
			+ '<style type="text/css">td.ui-dialog{position:static;}</style>'
			+ '<script type="text/javascript" src="' + lib + 'jquery.min.js"></script>'
			+ '<script type="text/javascript" src="' + lib + 'jquery-ui.min.js"></script>'
			// jQuery took $ when it loaded; noConflict gives back the $ above
			+ '<script type="text/javascript">jQuery.noConflict();</script>');
	})();
}

/** A selector, jQuery object or bare id as a jQuery object */
function nyxFind(s){
	return jQuery(typeof s == 'string' && /^[\w-]+$/.test(s) ? '#' + s : s);
}

/**
 * Puts an answer into el; the answer may be a whole page written with the tags, so its links,
 * titles and script files (already loaded here) are left out. Inline scripts run.
 */
function nyxPut(el, html){
	var nodes = jQuery.grep(jQuery.parseHTML(String(html), document, true) || [], function(n){
		return n.nodeType != 1 || !jQuery(n).is('script[src],link,meta,title');
	});
	jQuery(el).empty().append(nodes);
}

/**
 * Opens a modal dialog with the page url?params. loadFn(element, success) runs once it is loaded.
 * OK calls okFn(dialog) and closes the dialog when that returns true; Cancel (unless offCancel)
 * closes it. scroll lets the content scroll.
 */
function openDialog(title, url, params, width, height, okFn, loadFn, offCancel, scroll){
	var d = jQuery('<div></div>').css('overflow', scroll ? 'auto' : 'hidden');
	var buttons = [{text : 'OK', click : function(){
		if(okFn && okFn(d) === true){
			d.dialog('close');
		}
	}}];
	if(!offCancel){
		buttons.push({text : 'キャンセル', click : function(){
			d.dialog('close');
		}});
	}
	d.dialog({title : title, modal : true, width : width, height : height, buttons : buttons,
		close : function(){
			// after the caller's own dialog('destroy') that may follow dialog('close')
			setTimeout(function(){
				if(d.dialog('instance')){
					d.dialog('destroy');
				}
				d.remove();
			}, 0);
		}});
	jQuery.ajax({url : url, data : params, dataType : 'html', cache : false,
		success : function(html){
			nyxPut(d, html);
			if(loadFn){
				loadFn(d[0], true);
			}
		},
		error : function(x){
			d.text(x.status + ' ' + x.statusText);
			if(loadFn){
				loadFn(d[0], false);
			}
		}});
	return d;
}

/**
 * OK of a dialog: asks confirmText (if any), runs preFn(dialog) (false stops), posts form to path
 * (multipart when fileUp), puts the answer into bodyElem, runs afterFn and closes the dialog.
 * Returns false: the dialog stays open until the answer has come.
 */
function doDialog(dialog, confirmText, bodyElem, form, path, preFn, afterFn, fileUp){
	if(confirmText && !confirm(confirmText)){
		return false;
	}
	if(preFn && preFn(dialog) === false){
		return false;
	}
	var f = nyxFind(form);
	jQuery.ajax({url : path, type : 'POST', dataType : 'html',
		data : fileUp && f[0] ? new FormData(f[0]) : f.serialize(),
		processData : !fileUp,
		contentType : fileUp ? false : 'application/x-www-form-urlencoded; charset=UTF-8',
		success : function(html){
			nyxPut(nyxFind(bodyElem), html);
			if(afterFn){
				afterFn();
			}
			if(dialog.dialog('instance')){
				dialog.dialog('close');
			}
		},
		error : function(x){
			alert(x.status + ' ' + x.statusText);
		}});
	return false;
}

/** Puts the options of items (a select or its options, as jQuery object or selector) into target */
function setItems(target, items){
	var src = nyxFind(items);
	var t = nyxFind(target).empty();
	(src.is('option') ? src : src.find('option')).each(function(){
		t.append(new Option(this.text, this.value, false, this.selected));
	});
}

/** Loads path (posting params when given) into the element layname, then callback(el, success) */
function layUpdate(layname, path, params, callback){
	var el = nyxFind(layname);
	jQuery.ajax({url : path, type : params ? 'POST' : 'GET', data : params || '', dataType : 'html',
		success : function(html){
			nyxPut(el, html);
			if(typeof callback == 'function'){
				callback(el[0], true);
			}
		},
		error : function(x){
			if(typeof callback == 'function'){
				callback(el[0], false);
			}
		}});
}
