/*
 * Extends the integration-scheme list in three ways. On creation it stores the model id in the
 * page cache, taken from a form parameter or from the parent view's cache. While rows are
 * packaged, it rewrites the import-mode column text. It also replaces the data provider with one
 * that filters each fetched page and reports the filtered size. Hyperlink clicks are passed on
 * only when getModelId() is not 0.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 定义集成平台-方案-分页列表插件
 */
public class ISSchemeListSelfPlugin extends AbstractBaseListPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //将modelid（取自参数或父页面缓存）存入列表的pagecache中
        Object modelid = getView().getFormShowParameter().getCustomParam("modelid");
        // The parent's cache is the fallback, used only when no "modelid" parameter was passed.
        if(modelid==null && getView().getParentView()!=null){
            modelid = getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        }
        // If neither source has an id, any existing cache entry is left unchanged.
        if(modelid!=null){
            getView().getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
    }
    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc source = (ColumnDesc)e.getSource();
        String key = source.getKey();
        if ("importmodeid.importmode".equals(key)) {
            // A null value or the merge code shows the merge name. Other codes that are not the
            // replace code keep their formatted value.
            if (!Objects.isNull(e.getFormatValue()) && !ISImpModeEnum.MERGEIMPORT.getCode().equals(e.getFormatValue())) {
                if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(e.getFormatValue())) {
                    Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(e.getRowData().getLong("id"));
                    if(tarLackDimMember != null){
                        // Only the first entry is used. For example, key p2 "D" with member p2
                        // values "M1" and "M2" gives "D.M1.M2", and the cell shows the replace
                        // name, a comma, then that text.
                        Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                        String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining("."));
                        String showName = next.getKey().p2 + "."+ members;

                        e.setFormatValue(ISImpModeEnum.REPLACEIMPORT.getName()+","+showName);
                    }
                }
            } else {
                e.setFormatValue(ISImpModeEnum.MERGEIMPORT.getName());
            }
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            // These hold counts from the most recent getData call: billCount before filtering,
            // realCount after it.
            private int realCount = 0;
            private int billCount = 0;

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                billCount = data.size();
                boolean isOpenSum=false;
                // Each row is probed for a "number" property. The first row that throws marks the
                // page as a summary scheme and ends the loop.
                for (final DynamicObject dynamicObject : data) {

                    try {
                        dynamicObject.get("number");
                        continue;
                    } catch (Exception e) {
                        isOpenSum = true;
                    }
                    break;
                }
                //汇总方案，则不进行数据过滤
                if(ISSchemeListSelfPlugin.this.getPageCache().get("showall")==null&&!isOpenSum){
                TemplateUtil.filterVersionTemplateTree(data);
                }
                // Set after filtering, so getRealCount reports only the rows that remain.
                realCount = data.size();

                return data;
            }

            @Override
            public int getRealCount() {
                return realCount;
            }

            public int getBillDataCount() {
                return billCount;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicks go to the default handler only when getModelId() is not 0; otherwise they are
        // ignored.
        if(getModelId()!= 0) {
            super.billListHyperLinkClick(args);
        }
    }
}
