/*
 * Holds a StaticContext and a ScopeNode as protected fields, with no methods.
 */
package com.valsalia.xml;

class Slot {

	protected StaticContext context;
	protected ScopeNode scope;

}
