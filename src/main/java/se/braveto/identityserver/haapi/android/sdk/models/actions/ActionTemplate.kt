/*
 * Maps template strings to a fixed enum, and fails on any string it does not recognise.
 */
package se.braveto.identityserver.haapi.android.sdk.models.actions

import se.braveto.identityserver.haapi.android.sdk.internal.ModelException

enum class ActionTemplate(val template: String) {
    FORM("form"),
    SELECTOR("selector"),
    CLIENT_OPERATION("client-operation");

    companion object {
        fun from(template: String): ActionTemplate {
            // The match is exact and case-sensitive, so "Form" throws ModelException instead of
            // returning FORM.
            return ActionTemplate.values().firstOrNull { it.template == template } ?: throw ModelException("No action template for: $template")
        }
    }
}
