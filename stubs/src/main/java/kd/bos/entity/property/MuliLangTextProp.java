// Stand-in for the platform's MuliLangTextProp: a multi-language text field; a loaded object holds it as OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }

    /** A multi-language text is a locale string, whatever value it was first given. */
    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class;
    }
}
