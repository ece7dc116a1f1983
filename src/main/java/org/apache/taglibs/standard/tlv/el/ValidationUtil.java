/*
 * Checks an expression attribute through ExpressionEvaluatorManager, labelling any error with its
 * tag and attribute.
 */
package org.apache.taglibs.standard.tlv.el;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class ValidationUtil {
    static String validateExpression (String elem, String att, String expr) {
        String response = ExpressionEvaluatorManager.validate (att, expr);
        // Null means valid and is returned unchanged; an error becomes, for example, "tag = 'out'
        // / attribute = 'value': " plus the message.
        if (response != null) {
            response = new StringBuilder ("tag = '").append (elem).append ("' / attribute = '").append (att).append ("': ").append (response).toString ();
        }
        return response;
    }
}
