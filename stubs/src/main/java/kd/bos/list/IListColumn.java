// Stand-in for the platform's IListColumn: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    void setVisible(int visible);

    int getVisible();

    void setCaption(LocaleString caption);

    LocaleString getCaption();

    ListColumnContext getContext();

    void setHyperlink(boolean hyperlink);

    void setWidth(LocaleString width);
}
