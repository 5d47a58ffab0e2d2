// Stand-in for the platform's constants of the role map definition record type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class RoleMapDefinitionConstants {
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RoleMapDefinition");

    private RoleMapDefinitionConstants() {
    }
}
