// Stand-in for the platform's MuliLangTextProp: a multi-language text field; a loaded object holds it as OrmLocaleValue.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }
}
