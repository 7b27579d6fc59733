/*
 * Contract for moving a model: serialize its data to a file, build a key exchanger from the keys
 * collected per entity, import rows through such an exchanger, then load OLAP data.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 体系转移服务：导出体系数据到文件，主键交换，导入数据及多维数据
 */
public interface IModelTransferService {
    File serializeAllModelData(String requestSerialId, IFormView view);

    /**
     * Takes, for each entity, the set of source keys that need new values.
     */
    PKExchanger buildPkExchanger(Map<EntityName, Set<String>> entityPkMap);

    void importModel(Map<EntityName, List<DynamicObjWrap>> transferData, PKExchanger pkExchanger);

    /**
     * An empty Optional means no OLAP data file was supplied.
     */
    void importModelOLAPData(TransferContext context, Optional<File> olapDataFile);

    TransferContext getContext();
}
