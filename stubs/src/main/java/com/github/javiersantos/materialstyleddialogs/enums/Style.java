/* Stand-in for MaterialStyledDialogs (not served): the dialog's header styles. */
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_ICON,
    HEADER_WITH_TITLE
}
