package kd.fi.bcm.business.integrationnew.model.value;

import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;

/**
 * One value taken for a mapped row: the value, the members it carries over from the source, its
 * properties and where it came from.
 */
public interface IValueItem {

    Object getValue();

    Object getProperty(String key);

    /** Source dimension to the member number the value carries over. */
    Map<MappedDimItem, String> getMappedMembs();

    DataTraceFrom getDataTraceFrom();
}
