package kd.fi.bcm.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/** Turns {caption, value} pairs into combo items added to a list. */
public class DynamicEnum implements Consumer<String[]> {
    private final List<ComboItem> items;

    public DynamicEnum(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public void accept(String[] captionAndValue) {
        items.add(new ComboItem(new LocaleString(captionAndValue[0]), captionAndValue[1]));
    }
}
