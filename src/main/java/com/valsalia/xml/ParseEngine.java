/*
 * Runs the semantic actions of a table-driven XML grammar. Each reduction reads its
 * right-hand-side values from the value stack relative to head and returns a ParseResult holding
 * the left-hand-side symbol number and that symbol's value. Elements are built with parser.stack
 * as the stack of open elements: root and nested start tags push, end tags pop and check the name,
 * and self-closing elements are attached to their parent at once. Document-level parts are stored
 * into document when it is set. DTD reductions register element schemas, emit attribute
 * definitions, report declarations and load external entities through the parser.
 */
package com.valsalia.xml;

import com.valsalia.parser.ParseResult;
import com.valsalia.parser.XmlParserBase;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.ValueConverter;

/**
 * Holds no parse state of its own beyond the two fields; all element nesting lives in
 * parser.stack.
 */
class ParseEngine
{
	/**
	 * Supplies the element stack, namespace dispatcher, schema registry and event callbacks; most
	 * cases dereference it without a check, so it must be assigned before parsing starts.
	 */
	XmlParser parser;
	/**
	 * Receives the declaration, prolog, DOCTYPE, epilog and top-level nodes; when it is null the
	 * document-level cases drop those values instead of failing.
	 */
	XmlDocument document;

	/**
	 * Leaves both fields null, so they must be assigned after construction.
	 */
	ParseEngine()
	{
	}

	/**
	 * Runs the semantic action of the reduced production and returns the
	 * symbol built for its left-hand side.
	 */
	public final ParseResult parse(int action, XmlParserBase curObj, ObjectStack stack, int head) throws XmlException
	{
		// stack.get(head - 0) is the rightmost symbol of the reduced production and head - k lies
		// k places to its left; for example, case 31 reads its target at head - 2 and its data at
		// head - 1. A null value in the returned ParseResult means the symbol only gives the
		// grammar structure.
		switch (action) {
		case 0:
		{
			Object yyVal = null;
			{
				// The value one below the top is passed through unchanged as the result of the
				// whole parse.
				yyVal = ((ParseResult) (stack.get(head - 1))).value;
			}
			
			// finish runs before the final symbol is returned, so no reduction after this one can
			// add to curObj.
			curObj.finish();
			return new ParseResult(0, yyVal);
		}
		case 1:
		{
			// Cases 1 to 3 carry no value; their parts did all the work when they were reduced.
			return new ParseResult(2, null);
		}

		case 2:
		{
			return new ParseResult(3, null);
		}
		case 3:
		{
			return new ParseResult(3, null);
		}
		case 4:
		{
			Object yyVal = null;
			// The declaration is the only right-hand symbol; without a document it is read and
			// discarded.
			XmlDeclaration declaration = (XmlDeclaration) ((ParseResult) stack.get(head - 0)).value;
			if (document != null) {
				// the document's own declaration, as an external entity keeps its text declaration
				document.cache = declaration;
			}
			return new ParseResult(4, yyVal);
		}
		case 5:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			if (document != null) {
				// The list is created on the first item, so a document with no prolog items keeps
				// a null prolog, not an empty list.
				if (document.prolog == null) {
					document.prolog = new ObjectList();
				}
				document.prolog.add(a);
			}
			
			return new ParseResult(4, yyVal);
		}
		case 6:
		{
			Object yyVal = null;
			DocType a = (DocType) ((ParseResult) stack.get(head - 0)).value;
			if (document != null) {
				// The DocType value comes from one of cases 38 to 42.
				document.docType = a;
			}
			
			return new ParseResult(5, yyVal);
		}
		case 7:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			if (document != null) {
				// Created lazily like the prolog; items keep the order in which they are reduced.
				if (document.epilog == null) {
					document.epilog = new ObjectList();
				}
				document.epilog.add(a);
			}
			return new ParseResult(5, yyVal);
		}
		case 8:
		{
			// Cases 8 to 13 carry no value.
			return new ParseResult(8, null);
		}
		case 9:
		{
			return new ParseResult(8, null);
		}
		case 10:
		{
			return new ParseResult(8, null);
		}
		case 11:
		{
			return new ParseResult(9, null);
		}
		case 12:
		{
			return new ParseResult(9, null);
		}
		case 13:
		{
			return new ParseResult(9, null);
		}
		
		case 14:
		{
			Object yyVal = null;
			// The element state comes from cases 25 and 26; b is the whole ParseResult of the
			// closing token, not just its value. This form needs no open parent, so the element is
			// neither pushed nor attached.
			XmlElement a = (XmlElement) ((ParseResult) stack.get(head - 1)).value;
			ParseResult b = (ParseResult) (stack.get(head - 0));
			if(a instanceof ElementState){				
				// setResult applies only while end is still negative, so an ElementState keeps the
				// first closing result it is given.
				if(((ElementState)a).end < 0) {
					((ElementState)a).setResult(b);
				}
			}
			// The open event always precedes the close event; both carry namespace URI, local name
			// and qualified name.
			parser.onNamedValue(512, 514, a.namespaceUri,a.localName, a.name, a);
			parser.onNamedPair(512, 515, a.namespaceUri, a.localName, a.name);
			
			if(parser.namespaces){
				// With namespaces on, pending output is flushed only after the close event, once
				// the element is complete.
				parser.flushPending();
			}
			
			
			return new ParseResult(7, yyVal);
		}
		
		case 15:
		{
			Object yyVal = null;

			XmlElement a = (XmlElement) ((ParseResult) stack.get(head - 1)).value;
			ParseResult b = (ParseResult) (stack.get(head - 0));
			
			// Reported as opened, then pushed; case 16 pops it at its end tag.
			parser.onNamedValue(512, 514, a.namespaceUri,a.localName,a.name, a);
			
			parser.stack.push(a);
			return new ParseResult(7, yyVal);
		}
		case 16:
		{
			Object yyVal = null;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 1)).value;
			ParseResult b = (ParseResult) (stack.get(head - 0));

			// An end tag with nothing open, such as a leading "</a>", ends the parse here.
			if(parser.stack.size()==0){
				throw new XmlException(2,  "3" ,"</"+ a.name + "> has not the match of <" + a.name + ">.");
			}
			
			XmlElement e = (XmlElement) parser.stack.pop();
			
			// Qualified names are compared as written, prefix included, so "<p:a>" closed by
			// "</q:a>" fails even if both prefixes map to one URI.
			if(!e.name.equals(a.name)){
				// The mismatched element is already popped when resetStates receives it and the
				// exception leaves.
				parser.resetStates(e);
				throw new XmlException(2,  "3" ,"</"+ a.name + "> does not close <" + e.name + ">.");
			}
			
			if(e instanceof ElementState){				
				if(((ElementState)e).end < 0) {
					((ElementState)e).setResult(b);
				}
			}
			
			// An element joins its parent once it is complete: a list that keeps some of its
			// entries elsewhere only ever holds whole elements.
			if(parser.stack.size()>0){
				// The new top is the parent; when the stack is now empty e was the root and is
				// attached to nothing.
				parser.attachChild((XmlElement) parser.stack.peek(), e);
			}
			
			// The close event follows attachment, so listeners see the element already in its
			// parent.
			parser.onNamedPair(512, 515,e.namespaceUri, e.localName, e.name);
			
			if(parser.namespaces){
				parser.flushPending();
			}
			return new ParseResult(7, yyVal);
		}
		case 17:
		{
			Object yyVal = null;
			
			XmlElement a = (XmlElement) ((ParseResult) stack.get(head - 1)).value;
			ParseResult b = (ParseResult) (stack.get(head - 0));

			if(parser.stack.size()==0){
				// With no open element a self-closing tag here would be a second top-level
				// element.
				throw new XmlException(2,  "3" ,"<"+ a.name + "> can not be another root element.");
			}
			
			XmlElement e = (XmlElement) parser.stack.peek();
			
			if(a instanceof ElementState){				
				if(((ElementState)a).end < 0) {
					((ElementState)a).setResult(b);
				}
			}
			// A self-closing element is complete at once, so it joins the parent before its open
			// and close events go out.
			parser.attachChild(e,a);

			parser.onNamedValue(512, 514, a.namespaceUri,a.localName, a.name, a);
			parser.onNamedPair(512, 515, a.namespaceUri,a.localName, a.name);
			
			if(parser.namespaces){
				parser.flushPending();
			}
			return new ParseResult(7, yyVal);
		}		
		case 18:
		{
			Object yyVal = null;
			
			XmlElement a = (XmlElement) ((ParseResult) stack.get(head - 1)).value;
			ParseResult b = (ParseResult) (stack.get(head - 0));
			
			if(parser.stack.size()==0){
				// A nested start tag with no open element would start a second root.
				throw new XmlException(2,  "3" ,"<"+ a.name + "> can not be another root element.");
			}
			
			// joins its parent at its end tag (case 16)
			parser.onNamedValue(512, 514, a.namespaceUri,a.localName, a.name, a);
			// Being on top of the stack makes it the parent for all content reduced until its end
			// tag.
			parser.stack.push(a);
			return new ParseResult(7, yyVal);
		}
		case 19:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			
			// Character data outside every element is rejected rather than stored at document
			// level.
			if(parser.stack.size()==0){				
				throw new XmlException(2,  "3" ,"CharData" +a+" can not be part of Misc.");
			}
			
			XmlElement e = (XmlElement) parser.stack.peek();
			// Text is attached as a plain String, not wrapped in a node.
			parser.attachChild(e,a);
			return new ParseResult(7, yyVal);
		}
		case 20:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			if(parser.stack.size()==0){				
				// References follow the same rule as text: only inside an open element.
				throw new XmlException(2,  "3" ,"Reference" +a+" can not be part of Misc.");
			}
			
			XmlElement e = (XmlElement) parser.stack.peek();
			parser.attachChild(e,a);
			return new ParseResult(7, yyVal);
		}
		case 21:
		{
			Object yyVal = null;
		
			// The node is the CDataNode built by case 27.
			CDataNode a = (CDataNode) ((ParseResult) stack.get(head - 0)).value;
			
			if(parser.stack.size()==0){				
				throw new XmlException(2,  "3" ,"CDSect" +a+" can not be part of Misc.");
			}
			
			XmlElement e = (XmlElement) parser.stack.peek();
			parser.attachChild(e,a);
			return new ParseResult(7, yyVal);
		}
		case 22:
		{
			Object yyVal = null;
			
			XmlProcessingInstruction a = (XmlProcessingInstruction) ((ParseResult) stack.get(head - 0)).value;
			if(parser.stack.size()==0){				
				// At top level a processing instruction is kept in documentNodes when a document
				// is being built and dropped otherwise; inside an element it becomes a child.
				if(parser.document!=null){
					if(parser.document.documentNodes==null) {
						this.document.documentNodes=new ObjectList();
					}
					parser.document.documentNodes.add(a);
				}
				
			}else{
				XmlElement e = (XmlElement) parser.stack.peek();
				parser.attachChild(e,a);
			}
			return new ParseResult(7, yyVal);
		}
		
		case 23:
		{
			Object yyVal = null;
			CommentNode a = (CommentNode) ((ParseResult) stack.get(head - 0)).value;
			
			// Comments take the same top-level and nested paths as processing instructions.
			if(parser.stack.size()==0){				
				if(parser.document!=null){
					if(parser.document.documentNodes==null) {
						this.document.documentNodes=new ObjectList();
					}
					parser.document.documentNodes.add(a);
				}				
			}else{
			
				XmlElement e = (XmlElement) parser.stack.peek();
				parser.attachChild(e,a);
			}
			return new ParseResult(7, yyVal);
		}
		case 24:
		{
			Object yyVal = null;
			String a=(String) ((ParseResult) stack.get(head - 0)).value;
			
			// Only the top-level case keeps the string; inside an open element this reduction
			// attaches nothing.
			if(parser.stack.size()==0){				
				if(parser.document!=null){
					if(parser.document.documentNodes==null) {
						this.document.documentNodes=new ObjectList();
					}
					parser.document.documentNodes.add((Object) a);
				}				
			}
			
			return new ParseResult(7, yyVal);
		}
		
		case 25:
		{
			Object yyVal = null;
			// index is the whole ParseResult of the opening token, handed to newState with the
			// name.
			ParseResult index = (ParseResult) (stack.get(head - 1));
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 0)).value;
			if (parser.namespaces) {
				// Each start tag opens one namespace scope when namespace handling is on.
				parser.dispatcher.openScope();
			}
			
			XmlElement state = parser.newState(a, index);
			
			// A schema registered by case 87 for this element name is attached to the new state.
			ElementSchema schema = parser.findHandler(a.name);
			if (schema != null) {
				state.setSchema(schema);
			}
			if (parser.namespaces) {
				// For "svg:rect" colonIndex is 3, the prefix is "svg" and the local name "rect";
				// for "rect" colonIndex is -1, the default URI applies and substring(0) keeps
				// "rect".
				int colonIndex = state.name.indexOf(':');
				if (colonIndex >= 0) {
					String curPrefix = state.name.substring(0, colonIndex);
					state.namespaceUri = parser.eventBuffer
							.getUriForPrefix(curPrefix);
				} else {
					state.namespaceUri = parser.eventBuffer
							.getDefaultUri();
				}
				state.localName = state.name.substring(colonIndex + 1);
			}
			
			// Symbol 13 carries the element state; case 26 grows it one attribute at a time and
			// cases 14, 15, 17 and 18 consume it.
			return  new ParseResult(13, state);
		}
		case 26:
		{
			Object yyVal = null;
			
			XmlElement state = (XmlElement) ((ParseResult) stack.get(head - 2))
					.value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 1)).value;
			String b = (String) ((ParseResult) stack.get(head - 0)).value;
			
			
			// The attribute node gets the namespace flag and event buffer along with the qualified
			// name; its value is the raw string of the last symbol.
			AttributeNode attr = new AttributeNode(a.name, parser.namespaces,
					parser.eventBuffer);
			attr.attributeValue = b;
			state.addAttribute(attr, false);
			return new ParseResult(13, state);
		}
		case 27:
		{
			Object yyVal = null;
			String argCharData0 = (String) ((ParseResult) stack.get(head - 0)).value;
			
			CDataNode node = new CDataNode(argCharData0);
			// The text goes out through onString and then onRange before the node is returned.
			parser.onString(512, 513, argCharData0);
			
			parser.onRange(256, 259);
			return new ParseResult(32, node);
		}
		case 28:
		{
			Object yyVal = null;
			String argString2 = (String) ((ParseResult) stack.get(head - 0)).value;
			yyVal = argString2;
			return new ParseResult(10, yyVal);
		}
		case 29:
		{
			Object yyVal = null;
			yyVal = (XmlProcessingInstruction) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(10, yyVal);
		}
		case 30:
		{
			Object yyVal = null;
			yyVal = (CommentNode) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(10, yyVal);
		}
		case 31:
		{
			Object yyVal = null;
			
			String ArgString0 = (String) ((ParseResult) stack.get(head - 2)).value;
			StringBuffer argString1 = (StringBuffer) ((ParseResult) stack.get(head - 1)).value;
			// An instruction with no data leaves the buffer null, so both the node and the event
			// get null data.
			String argString = argString1 == null ? null :argString1.toString();

			XmlProcessingInstruction node = new XmlProcessingInstruction(
					ArgString0, argString);
			parser.onNamed(512, 521, ArgString0, argString);
			yyVal = node;
			return new ParseResult(29, yyVal);
		}
		case 32:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			CommentNode node = new CommentNode(a);
			// The comment text is reported before it is wrapped in a node.
			parser.onString(256, 257, a);
			yyVal = node;
			return new ParseResult(31, yyVal);
		}
		case 33:
		{
			return new ParseResult(30, null);
		}
		case 34:
		{
			Object yyVal = null;
			StringBuffer argStrBuffer = (StringBuffer) ((ParseResult) stack.get(head - 1)).value;
			String argString = (String) ((ParseResult) stack.get(head - 0)).value;
			// The buffer starts as null from case 33, so it is created on the first piece; pieces
			// "a" and " b" build "a b". Case 35 does the same for another kind of piece.
			if (argStrBuffer == null) {
				argStrBuffer = new StringBuffer();
			}
			argStrBuffer.append(argString);
			yyVal = argStrBuffer;
			return new ParseResult(30, yyVal);
		}
		case 35:
		{
			Object yyVal = null;
			StringBuffer argStrBuffer = (StringBuffer) ((ParseResult) stack.get(head - 1)).value;
			String argString = (String) ((ParseResult) stack.get(head - 0)).value;
			if (argStrBuffer == null) {
				argStrBuffer = new StringBuffer();
			}
			argStrBuffer.append(argString);
			yyVal = argStrBuffer;
			return new ParseResult(30, yyVal);
		}
		case 36:
		{
			return new ParseResult(1, null);
		}
		case 37:
		{
			return new ParseResult(1, null);
		}
		case 38:
		{
			Object yyVal = null;
			
			// The name-only DOCTYPE form: only the root name is set.
			ExternalIdentity ex = (ExternalIdentity) ((ParseResult) stack.get(head - 1))
					.value;
			
			DocType type = new DocType();
			type.rootName = ex.name;
			
			yyVal = type;
			
			parser.onNamedPair(256, 262, ex.name, null, null);
			parser.onRange(256, 263);
			return new ParseResult(6, yyVal);
		}
		case 39:
		{
			Object yyVal = null;
			// Fills a DocType built earlier, at head - 4, with its external id and internal
			// subset.
			DocType doc = (DocType) ((ParseResult) stack.get(head - 4)).value;
			XmlDeclaration a = (XmlDeclaration) ((ParseResult) stack.get(head - 2)).value;
			ObjectList list = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			doc.externalId = a;
			doc.internalSubset = list;
			
			yyVal = doc;
			
		
			
			parser.onRange(256, 263);
			return new ParseResult(6, yyVal);
		}
		case 40:
		{
			Object yyVal = null;
			ExternalIdentity ex = (ExternalIdentity) ((ParseResult) stack.get(head - 4)).value;
			ObjectList type = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			DocType doc = new DocType();
			// Internal subset only: no external id is set.
			doc.rootName = ex.name;
			doc.internalSubset = type;
			yyVal = doc;
			
			
			parser.onNamedPair(256, 262, ex.name, null, null);
			parser.onRange(256, 263);
			return new ParseResult(6, yyVal);
		}
		case 41:
		{
			Object yyVal = null;
			ExternalIdentity ex = (ExternalIdentity) ((ParseResult) stack.get(head - 1))
					.value;
			// ids comes from case 102 or 103: ids[1] is always set, ids[0] stays null in the
			// one-literal form of case 102.
			String[] ids = (String[]) ((ParseResult) stack.get(head - 0)).value;
			
			
			DocType type = new DocType();
			type.rootName = ex.name;
			type.publicIds = ids;
			yyVal = type;
			
			// The external subset is dispatched under the "[dtd]" label with both ids; ids[0] may
			// be null.
			parser.dispatcher.dispatch(20, "[dtd]", ids[0], ids[1], false);
			
			return new ParseResult(12, yyVal);
		}
		case 42:
		{
			Object yyVal = null;
			ExternalIdentity ex = (ExternalIdentity) ((ParseResult) stack.get(head - 4))
					.value;
			String[] ids = (String[]) ((ParseResult) stack.get(head - 3)).value; 
			ObjectList list = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			
			
			DocType type = new DocType();
			type.rootName = ex.name;
			type.publicIds = ids;
			type.internalSubset = list;
			yyVal = type;
			
			parser.dispatcher.dispatch(20, "[dtd]", ids[0], ids[1], false);
			
			return new ParseResult(12, yyVal);
		}
		case 43:
		{
			return new ParseResult(14, null);
		}
		case 44:
		{
			Object yyVal = null;
			
			ObjectList to = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			Object yyVal_next = ((ParseResult) stack.get(head - 0)).value;
			// Case 43 yields null, so an empty internal subset stays null and the list is made on
			// the first declaration; cases 45 and 46 append the same way.
			if (to == null) {
				to = new ObjectList();
			}
			to.add(yyVal_next);
			yyVal = to;
			return new ParseResult(14, yyVal);
		}
		case 45:
		{
			Object yyVal = null;
			
			ObjectList to = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			Object yyVal_next = ((ParseResult) stack.get(head - 0)).value;
			
			if (to == null) {
				to = new ObjectList();
			}
		
			to.add(yyVal_next);
			yyVal = to;
			return new ParseResult(14, yyVal);
		}
		case 46:
		{
			Object yyVal = null;
			ObjectList to = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			Object yyVal_next = ((ParseResult) stack.get(head - 0)).value;
			
			if (to == null) {
				to = new ObjectList();
			}
			
			
			to.add(yyVal_next);
		
			
			yyVal = to;
			return new ParseResult(14, yyVal);
		}
		case 47:
		{
			// Cases 47 to 53 carry no value.
			return new ParseResult(48, null);
		}
		case 48:
		{
			return new ParseResult(48, null);
		}
		case 49:
		{
			return new ParseResult(48, null);
		}
		
		case 50:
		{
			return new ParseResult(15, null);
		}
		
		
		case 51:
		{
			return new ParseResult(15, null);
		}
		
		case 52:
		{
			return new ParseResult(15, null);
		}
		
		case 53:
		{
			return new ParseResult(15, null);
		}
		case 54:
		{
			Object yyVal = null;
			yyVal = (XmlProcessingInstruction) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(15, yyVal);
		}
		case 55:
		{
			Object yyVal = null;
			yyVal = (CommentNode) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(15, yyVal);
		}
		
		case 56:
		{
			Object yyVal = null;
			// References and plain strings pass through unchanged as symbol 16.
			yyVal = (EntityReference) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(16, yyVal);
		}
		case 57:
		{
			Object yyVal = null;
			yyVal = (String) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(16, yyVal);
		}
		case 58:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			EntityReference ret = new EntityReference(a);
			yyVal = ret;
			return new ParseResult(25, yyVal);
		}
		case 59:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			EntityReference ret = new EntityReference(a);
			yyVal = ret;
			return new ParseResult(25, yyVal);
		}
		case 60:
		{
			Object yyVal = null;
			
			ExternalIdentity index = (ExternalIdentity) ((ParseResult) stack.get(head - 2)).value;
			Object argString = ((ParseResult) stack.get(head - 1)).value;
			
			// The content model may be a keyword string, a two-element array or a list from cases
			// 61 to 69; joinObjects flattens it with '|' before it is reported with the element
			// name.
			parser.onNamed(1280, 1282, index.name, EncodingUtil.joinObjects(argString, '|'));
			
			return new ParseResult(17, yyVal);
		}
		case 61:
		{
			Object yyVal = null;
			yyVal = "EMPTY";
			return new ParseResult(36, yyVal);
		}
		case 62:
		{
			Object yyVal = null;
			yyVal = "ANY";
			return new ParseResult(36, yyVal);
		}
		case 63:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(36, yyVal);
		}
		case 64:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(36, yyVal);
		}
		case 65:
		{
			Object yyVal = null;
			yyVal = "(#PCDATA)";
			return new ParseResult(37, yyVal);
		}
		case 66:
		{
			Object yyVal = null;
			yyVal = "(#PCDATA)*";
			return new ParseResult(37, yyVal);
		}
		case 67:
		{
			Object yyVal = null;
			
			ObjectList a = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			// Mixed content keeps the name list inside the group, so its exact text depends on
			// ObjectList.toString.
			yyVal = "(#PCDATA|" + a.toString() + ")*";
			return new ParseResult(37, yyVal);
		}
		case 68:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(40, yyVal);
		}
		case 69:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 1)).value;
			Object b = ((ParseResult) stack.get(head - 0)).value;
			
			// A particle with an occurrence suffix becomes the pair [particle, suffix], for
			// example [name, "*"]; without a suffix (case 68) it passes as is.
			Object[] list = new Object[2];
			list[0] = a;
			list[1] = b;
			
			yyVal = list;
			
			return new ParseResult(40, yyVal);
		}
		case 70:
		{
			Object yyVal = null;
			yyVal = "?";
			return new ParseResult(38, yyVal);
		}
		case 71:
		{
			Object yyVal = null;
			yyVal = "*";
			return new ParseResult(38, yyVal);
		}
		case 72:
		{
			Object yyVal = null;
			yyVal = "+";
			return new ParseResult(38, yyVal);
		}
		case 73:
		{
			Object yyVal = null;
			yyVal = (ObjectList) ((ParseResult) stack.get(head - 0)).value;
			return new ParseResult(39, yyVal);
		}
		case 74:
		{
			Object yyVal = null;
			yyVal = (ObjectList) ((ParseResult) stack.get(head - 0)).value;
			
			return new ParseResult(39, yyVal);
		}
		case 75:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			// Symbol 43 lists start with one entry here and case 76 appends one entry per further
			// item, reading head - 2 to skip the token between them.
			ObjectList element = new ObjectList(10);
			element.add(a);
			
			yyVal = element;
			return new ParseResult(43, yyVal);
		}
		case 76:
		{
			Object yyVal = null;
			ObjectList element = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			element.add(a);
			yyVal = element;
			
			return new ParseResult(43, yyVal);
		}
		case 77:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 2)).value;
			Object b = ((ParseResult) stack.get(head - 0)).value;
			// Symbol 44 lists start with two entries; case 78 appends each later one.
			ObjectList element = new ObjectList(10);
			element.add(a);
			element.add(b);
			
			
			yyVal = element;
			return new ParseResult(44, yyVal);
		}
		case 78:
		{
			Object yyVal = null;
			ObjectList element = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			Object o = ((ParseResult) stack.get(head - 0)).value;
			element.add(o);
			yyVal = element;
		
			
			return new ParseResult(44, yyVal);
		}
		case 79:
		{
			Object yyVal = null;
			Object a = ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(42, yyVal);
		}
		case 80:
		{
			Object yyVal = null;
			// Same pairing as case 69: the particle and its suffix become a two-element array.
			Object a = ((ParseResult) stack.get(head - 1)).value;
			Object b = ((ParseResult) stack.get(head - 0)).value;
			Object[] YYRule58 = new Object[2];
			YYRule58[0] = a;
			YYRule58[1] = b;
			yyVal = YYRule58;
			return new ParseResult(42, yyVal);
		}
		case 81:
		{
			Object yyVal = null;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 0)).value;
			
			
			yyVal = a;
			return new ParseResult(41, yyVal);
		}
		case 82:
		{
			Object yyVal = null;
			ObjectList a = (ObjectList) ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(41, yyVal);
		}
		case 83:
		{
			Object yyVal = null;
			ObjectList a = (ObjectList) ((ParseResult) stack.get(head - 0)).value;
			yyVal = a;
			return new ParseResult(41, yyVal);
		}
		case 84:
		{
			Object yyVal = null;
			// Cases 84 and 85 drop the enclosing tokens and keep only the list at head - 1.
			ObjectList a = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			yyVal = a;
			return new ParseResult(46, yyVal);
		}
		case 85:
		{
			Object yyVal = null;
			ObjectList a = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			yyVal = a;
			return new ParseResult(45, yyVal);
		}
		case 86:
		{
			Object yyVal = null;
			ElementSchema buffer = (ElementSchema) ((ParseResult) stack.get(head - 2)).value;

			return new ParseResult(18, yyVal);
		}
		case 87:
		{
			Object yyVal = null;
			ExternalIdentity index = (ExternalIdentity) ((ParseResult) stack.get(head - 0)).value;
			
			// An existing schema for the name is reused, so several declarations for one element
			// add to the same schema, which is then registered under its own name.
			ElementSchema buffer = parser.findHandler(index.name);
			if (buffer == null) {
				buffer = new ElementSchema(index.name);
			}
			
			parser.registerHandler(buffer.getName(), buffer);
			
			yyVal = buffer;
			return new ParseResult(35, yyVal);
		}
		case 88:
		{
			Object yyVal = null;
			
			ElementSchema buffer = (ElementSchema) ((ParseResult) stack.get(head - 3)).value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 2)).value;
			Object argString = ((ParseResult) stack.get(head - 1)).value;
			// Cases 88 to 91 differ only in the int passed to emitAttribute (2, 1, 3, 0) and in
			// whether a value follows; only cases 90 and 91 pass one.
			parser.emitAttribute(buffer, a, argString, 2,null);

			yyVal = buffer;
			return new ParseResult(35, yyVal);
		}
		case 89:
		{
			Object yyVal = null;
			
			ElementSchema buffer = (ElementSchema) ((ParseResult) stack.get(head - 3)).value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 2)).value;
			Object argString = ((ParseResult) stack.get(head - 1)).value;
			
			parser.emitAttribute(buffer, a, argString, 1,null);

			yyVal = buffer;
			return new ParseResult(35, yyVal);
		}
		case 90:
		{
			Object yyVal = null;
			
			ElementSchema buffer = (ElementSchema) ((ParseResult) stack.get(head - 4)).value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 3)).value;
			Object argString = ((ParseResult) stack.get(head - 2)).value;
			// The value is at head - 0; the token at head - 1 is skipped.
			String fixedValue=(String)((ParseResult) stack.get(head - 0)).value;
			
			parser.emitAttribute(buffer, a, argString, 3,fixedValue);
			
			yyVal = buffer;
			return new ParseResult(35, yyVal);
		}
		case 91:
		{
			Object yyVal = null;
			ElementSchema buffer = (ElementSchema) ((ParseResult) stack.get(head - 3)).value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 2)).value;
			Object argString = ((ParseResult) stack.get(head - 1)).value;
			String defVal=(String)((ParseResult) stack.get(head - 0)).value;
			
			parser.emitAttribute(buffer, a, argString, 0,defVal);
			
			
			yyVal = buffer;
			return new ParseResult(35, yyVal);
		}
		case 92:
		{
			Object yyVal = null;
			return new ParseResult(19, yyVal);
		}
		case 93:
		{
			Object yyVal = null;
			
			String key = (String) ((ParseResult) stack.get(head - 1)).value;
			String value = (String) ((ParseResult) stack.get(head - 0)).value;
			
			
			// The node is created with kind 1 here; case 96 uses kind 2 and reports the name with
			// a leading '%'.
			parser.getOrCreateNode(key,value,1);
			
			parser.onNamed(1280, 1284, key, value);
			return new ParseResult(21, yyVal);
		}
		case 94:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 1)).value;
			String[] ids = (String[]) ((ParseResult) stack.get(head - 0)).value;
			
			
			// The dispatcher's source is cast to AbstractStatementSource; any other source type
			// throws ClassCastException here.
			AbstractStatementSource src=(AbstractStatementSource)parser.dispatcher.source;
			
			parser.loadDocument(src, a, ids[0], ids[1], 1);
			
			
			
			return new ParseResult(21, yyVal);
		}
		case 95:
		{
			Object yyVal = null;
			
			String a = (String) ((ParseResult) stack.get(head - 3)).value;
			String[] ids = (String[]) ((ParseResult) stack.get(head - 2)).value;
			String nname=(String)((ParseResult) stack.get(head - 0)).value;
			
			AbstractStatementSource src=(AbstractStatementSource)parser.dispatcher.source;
			
			// The entity with a notation name is loaded with that name and then reported with all
			// four values.
			parser.loadDocumentWithArgs(src, a, ids[0], ids[1], nname, 1);			
			
			
			parser.onNamedValue(768, 770, a, ids[0], ids[1], nname);
			
			return new ParseResult(21, yyVal);
		}
		case 96:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 1)).value;
			String b = (String) ((ParseResult) stack.get(head - 0)).value;
			
			parser.getOrCreateNode(a,b, 2);
			parser.onNamed(1280, 1284,"%" + a, b);
			return new ParseResult(21, yyVal);
		}
		case 97:
		{
			Object yyVal = null;
			
			String a = (String) ((ParseResult) stack.get(head - 1)).value;
			String[] ids = (String[]) ((ParseResult) stack.get(head - 0)).value;
			
			AbstractStatementSource src=(AbstractStatementSource)parser.dispatcher.source;
			// Same loading as case 94, but with kind 2.
			parser.loadDocument(src, a, ids[0], ids[1], 2);
					
			return new ParseResult(21, yyVal);
		}
		case 98:
		{
			Object yyVal = null;
			TextNode a = (TextNode) ((ParseResult) stack.get(head - 0)).value;
			
			yyVal = a;
			return new ParseResult(26, yyVal);
		}
		
		
		case 99:
		{
			Object yyVal = null;
			
			String a=(String)((ParseResult) stack.get(head - 0)).value;
			
			// A character reference keeps its token text in a HexCharReference.
			yyVal= new HexCharReference(a);
			return new ParseResult(26, yyVal);
		}
		

		case 100:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			yyVal = new TextNode(a);
			return new ParseResult(27, yyVal);
		}
		case 101:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			yyVal = new TextNode(a);
			return new ParseResult(27, yyVal);
		}
		case 102:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 0)).value;
			String[] ids = new String[2];
			// Only the second slot is filled, so ids[0] stays null for callers such as cases 41,
			// 94 and 115.
			ids[1] = XmlUtils.normalizeSpace(a);
			
			yyVal = ids;
			return new ParseResult(11, yyVal);
		}
		case 103:
		{
			Object yyVal = null;
			String upper = (String) ((ParseResult) stack.get(head - 1)).value;
			String lower = (String) ((ParseResult) stack.get(head - 0)).value;
			String[] ids = new String[2];
			// Both literals are whitespace-normalized before they are stored.
			ids[0] = XmlUtils.normalizeSpace(upper);
			ids[1] = XmlUtils.normalizeSpace(lower);
			
			yyVal = ids;
			return new ParseResult(11, yyVal);
		}
		case 104:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 2)).value;
			String[] ids = (String[]) ((ParseResult) stack.get(head - 1)).value;
		
			// Reports the name with both ids; case 105 passes one normalized id and null.
			parser.onNamedPair(768, 769, a, ids[0], ids[1]);
			return new ParseResult(20, yyVal);
		}
		
		case 105:
		{
			Object yyVal = null;
			String a = (String) ((ParseResult) stack.get(head - 3)).value;
			String b = (String) ((ParseResult) stack.get(head - 1)).value;
			parser.onNamedPair(768, 769, a, XmlUtils.normalizeSpace(b), null);
			return new ParseResult(20, yyVal);
		}
		case 106:
		{
			Object yyVal = null;
			// Cases 106 to 113 carry no value.
			return new ParseResult(22, yyVal);
		}
		case 107:
		{
			Object yyVal = null;
			return new ParseResult(22, yyVal);
		}
		case 108:
		{
			Object yyVal = null;
			return new ParseResult(23, yyVal);
		}
		case 109:
		{
			Object yyVal = null;
			return new ParseResult(24, yyVal);
		}
		case 110:
		{
			Object yyVal = null;
			return new ParseResult(33, yyVal);
		}
		case 111:
		{
			Object yyVal = null;
			return new ParseResult(33, yyVal);
		}
		case 112:
		{
			Object yyVal = null;
			return new ParseResult(28, yyVal);
		}
		case 113:
		{
			Object yyVal = null;
			return new ParseResult(28, yyVal);
		}
		
		case 114:
		{
			Object yyVal = null;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 1)).value;
			// Reports the name with null ids; case 115 passes both ids from case 102 or 103.
			parser.onNamedPair(256, 262, a.name, null, null);
			return new ParseResult(47, yyVal);
		}
		case 115:
		{
			Object yyVal = null;
			ExternalIdentity ex = (ExternalIdentity) ((ParseResult) stack.get(head - 2)).value;
			String[] list = (String[]) ((ParseResult) stack.get(head - 1)).value;
			parser.onNamedPair(256, 262, ex.name,list[0], list[1]);
			return new ParseResult(47, yyVal);
		}
		case 116:
		{
			Object yyVal = null;
			// Cases 116 to 123 return the Integers 3 to 10, one per alternative.
			Integer ret = ValueConverter.intObject(3);
			
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 117:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(4);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 118:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(5);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 119:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(6);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 120:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(7);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 121:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(8);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		case 122:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(9);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		
		case 123:
		{
			Object yyVal = null;
			Integer ret = ValueConverter.intObject(10);
			yyVal = ret;
			return new ParseResult(49, yyVal);
		}
		
		case 124:
		{
			Object yyVal = null;
			ObjectList list = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			Object[] a = new Object[2];
			// Cases 124 and 125 return a two-element array: the Integer 1 or 2 and the list found
			// at head - 1.
			a[0] = ValueConverter.intObject(1);
			a[1] = list;
			yyVal = a;
			return new ParseResult(49, yyVal);
		}
		case 125:
		{
			Object yyVal = null;
			ObjectList list = (ObjectList) ((ParseResult) stack.get(head - 1)).value;
			Object[] a = new Object[2];
			a[0] = ValueConverter.intObject(2);
			a[1] = list;
			yyVal = a;
			return new ParseResult(49, yyVal);
		}
		case 126:
		{
			Object yyVal = null;
			String setting = (String) ((ParseResult) stack.get(head - 0)).value;
			// The list starts with one word; case 127 appends each later word from head - 0,
			// skipping the token at head - 1.
			ObjectList wordlist = new ObjectList();
			wordlist.add((Object) setting);
			yyVal = wordlist;
			return new ParseResult(50, yyVal);
		}
		case 127:
		{
			Object yyVal = null;
			ObjectList wordlist = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			String setting = (String) ((ParseResult) stack.get(head - 0)).value;
			wordlist.add((Object) setting);
			yyVal = wordlist;
			return new ParseResult(50, yyVal);
		}
		case 128:
		{
			Object yyVal = null;
			// Same pattern for name lists: case 128 starts the list and case 129 appends.
			ObjectList list = new ObjectList();
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 0)).value;
			
			list.add(a);
			yyVal = list;
			return new ParseResult(51, yyVal);
		}
		case 129:
		{
			Object yyVal = null;
			ObjectList list = (ObjectList) ((ParseResult) stack.get(head - 2)).value;
			ExternalIdentity a = (ExternalIdentity) ((ParseResult) stack.get(head - 0)).value;
			list.add(a);
			yyVal = list;
			return new ParseResult(51, yyVal);
		}
		default:
			// An action number outside 0 to 129 means the parse table and this switch disagree.
			throw new XmlException("Invalid action number found in internal parse table");
		}
	}
}
