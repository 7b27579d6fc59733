package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/** Helpers for the controls of a form. */
public class FormUtils {

    private FormUtils() {
    }

    /** Gives the combo the items of those {caption, value} pairs, in that order. */
    public static void customDynamicEnum(List<String[]> captionsAndValues, ComboEdit edit) {
        List<ComboItem> items = new ArrayList<>(captionsAndValues.size());
        for (String[] captionAndValue : captionsAndValues) {
            items.add(new ComboItem(new LocaleString(captionAndValue[0]), captionAndValue[1]));
        }
        edit.setComboItems(items);
    }
}
