/*
 * Lists HTML element names as enum constants, each with two fixed flags given at declaration:
 * whether the element is void and whether it is a text container. Callers read the flags through
 * the two accessors. Nothing else is stored, and the values cannot change once the class is
 * loaded.
 */
package net.garbenia.servlet.htmlspec;

public enum HtmlElement {

	/**
	 * Each constant passes the void flag first and the text-container flag second. No constant
	 * sets both, so swapping the arguments would silently misclassify an element rather than fail.
	 */
	A(false,false),
	ABBR(false, false),
	ADDRESS(false, false),
	AREA(true, false),
	ARTICLE(false, false),
	ASIDE(false, false),
	AUDIO(false, false),
	B(false, false),
	BASE(true, false),
	BDI(false, false),
	BDO(false, false),
	BLOCKQUOTE(false, false),
	BODY(false, false),
	BR(true, false),
	BUTTON(false, false),
	CANVAS(false, false),
	CAPTION(false, false),
	CITE(false, false),
	CODE(false, false),
	COL(true, false),
	COLGROUP(false, false),
	DATA(false, false),
	DATALIST(false, false),
	DD(false, false),
	DEL(false, false),
	DETAILS(false, false),
	DFN(false, false),
	DIALOG(false, false),
	DIV(false, false),
	DL(false, false),
	DT(false, false),
	EM(false, false),
	EMBED(true, false),
	FIELDSET(false, false),
	FIGCAPTION(false, false),
	FIGURE(false, false),
	FOOTER(false, false),
	FORM(false, false),
	H1(false, false),
	H2(false, false),
	H3(false, false),
	H4(false, false),
	H5(false, false),
	H6(false, false),
	HEAD(false, false),
	HEADER(false, false),
	HGROUP(false, false),
	HR(true, false),
	HTML(false, false),
	I(false, false),
	IFRAME(false, false),
	IMG(true, false),
	INPUT(true, false),
	INS(false, false),
	KBD(false, false),
	LABEL(false, false),
	LEGEND(false, false),
	LI(false, false),
	LINK(true, false),
	MAIN(false, false),
	MAP(false, false),
	MARK(false, false),
	MATH(false, false),
	MENU(false, false),
	META(true, false),
	METER(false, false),
	NAV(false, false),
	NOSCRIPT(false, false),
	OBJECT(false, false),
	OL(false, false),
	OPTGROUP(false, false),
	OPTION(false, false),
	OUTPUT(false, false),
	P(false, false),
	PICTURE(false, false),
	PRE(false, false),
	PROGRESS(false, false),
	Q(false, false),
	RP(false, true),
	RT(false, false),
	RUBY(false, false),
	S(false, false),
	SAMP(false, false),
	SCRIPT(false, true),
	SEARCH(false, false),
	SECTION(false, false),
	SELECT(false, false),
	SELECTEDCONTENT(false, false),
	SLOT(false, false),
	SMALL(false, false),
	SOURCE(true, false),
	SPAN(false, false),
	STRONG(false, false),
	STYLE(false, true),
	SUB(false, false),
	SUMMARY(false, false),
	SUP(false, false),
	SVG(false, false),
	TABLE(false, false),
	TBODY(false, false),
	TD(false, false),
	TEMPLATE(false, false),
	TEXTAREA(false, true),
	TFOOT(false, false),
	TH(false, false),
	THEAD(false, false),
	TIME(false, false),
	TITLE(false, true),
	TR(false, false),
	TRACK(true, false),
	U(false, false),
	UL(false, false),
	VAR(false, false),
	VIDEO(false, false),
	WBR(true, false);
	
	/**
	 * True for the void entries such as AREA, BR, IMG, INPUT, META and WBR, and false for all
	 * others.
	 */
	private final boolean voidElement;
	/**
	 * True only for RP, SCRIPT, STYLE, TEXTAREA and TITLE.
	 */
	private final boolean textContainer;
	
	/**
	 * Enum constructors are implicitly private; this one copies both arguments into the final
	 * fields.
	 */
	private HtmlElement(final boolean isVoid, final boolean isTextContainer) {
		voidElement = isVoid;
		textContainer = isTextContainer;
	}

	/**
	 * Returns the first constructor argument unchanged.
	 */
	public final boolean isVoid() {
		return voidElement;
	}
	
	/**
	 * Returns the second constructor argument unchanged.
	 */
	public final boolean isTextContainer() {
		return textContainer;
	}
	
}
