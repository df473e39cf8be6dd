/*
 * Stand-in for Ext JS 2.x, which no registry serves: only the members that the script of the nyx
 * tag library (jp.valsarel.pkg.common.taglib) calls, over the plain DOM. The build copies it as
 * libs/ext/ext-all.js and libs/ext/ext-all-debug.js.
 */
var Ext = window.Ext || {};

(function(){
	function dom(el){
		return typeof el == 'string' ? document.getElementById(el) : el;
	}
	// Adds a css text such as 'display:inline;width:10px' to the element's own style.
	function addStyle(el, css){
		if(el && css){
			el.style.cssText += ';' + css;
		}
	}

	Ext.apply = function(o, c){
		for(var k in c){
			o[k] = c[k];
		}
		return o;
	};

	Ext.log = function(){
		if(window.console){
			console.log.apply(console, arguments);
		}
	};

	/** Element wrapper: handlers get (event, target) */
	Ext.Element = function(el){
		this.dom = el;
		this.id = el.id;
	};
	Ext.Element.prototype.on = function(name, fn, scope){
		var me = this;
		this.dom.addEventListener(name, function(e){
			fn.call(scope || me, e, e.target);
		}, false);
		return this;
	};
	Ext.get = function(el){
		el = dom(el);
		return el ? new Ext.Element(el) : null;
	};

	Ext.EventManager = {
		onDocumentReady : function(fn, scope){
			if(document.readyState == 'loading'){
				document.addEventListener('DOMContentLoaded', function(){
					fn.call(scope || window);
				}, false);
			}else{
				fn.call(scope || window);
			}
		}
	};
	Ext.onReady = Ext.EventManager.onDocumentReady;

	Ext.QuickTips = {
		init : function(){}
	};

	/** Base of the widgets: handlers get (component, event) */
	function Widget(cfg, el){
		Ext.apply(this, cfg);
		this.el = Ext.get(el);
	}
	Widget.prototype.on = function(name, fn, scope){
		var me = this;
		this.el.on(name, function(e){
			fn.call(scope || me, me, e);
		});
		return this;
	};
	Widget.prototype.getValue = function(){
		return this.el.dom.value;
	};
	Widget.prototype.setValue = function(v){
		this.el.dom.value = v;
	};
	function extend(init){
		var c = function(cfg){
			init.call(this, cfg);
		};
		c.prototype = Object.create(Widget.prototype);
		return c;
	}

	/** Button rendered into the element named by applyTo (or renderTo) */
	Ext.Button = extend(function(cfg){
		Widget.call(this, cfg, document.createElement('button'));
		var ct = dom(cfg.applyTo || cfg.renderTo);
		this.el.dom.type = 'button';
		this.el.dom.className = 'x-btn';
		this.el.dom.textContent = cfg.text || '';
		addStyle(ct, cfg.style);
		ct.appendChild(this.el.dom);
	});

	/** Fields keep the input, textarea or select named by applyTo (or transform) */
	function Field(cfg){
		Widget.call(this, cfg, cfg.applyTo || cfg.transform);
		addStyle(this.el.dom, cfg.style);
		if(cfg.width){
			this.el.dom.style.width = cfg.width + 'px';
		}
	}
	Ext.form = {
		TextField : extend(Field),
		TextArea : extend(Field),
		DateField : extend(function(cfg){
			Field.call(this, cfg);
			this.el.dom.placeholder = (cfg.format || 'Y/m/d').replace('Y', 'yyyy').replace('m', 'mm').replace('d', 'dd');
		}),
		ComboBox : extend(Field)
	};
})();
