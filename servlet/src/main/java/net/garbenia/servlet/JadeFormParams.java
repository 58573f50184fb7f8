/*
 * Holds the request parameter names for form submissions: window id, target element node id and
 * form id.
 */
package net.garbenia.servlet;

final class JadeFormParams {

    static final String WINDOW_ID_PARAM = JadeFormParams.class.getCanonicalName() + ".WINDOW_ID_PARAM";

    static final String TARGET_ELEMENT_NODE_ID_PARAM = JadeFormParams.class.getCanonicalName() + ".TARGET_ELEMENT_NODE_ID_PARAM";

    static final String FORM_ID_PARAM = JadeFormParams.class.getCanonicalName() + ".FORM_ID_PARAM";

    /**
     * The throwing constructor keeps this constant holder from being instantiated.
     */
    private JadeFormParams() {
        throw new UnsupportedOperationException();
    }
}
