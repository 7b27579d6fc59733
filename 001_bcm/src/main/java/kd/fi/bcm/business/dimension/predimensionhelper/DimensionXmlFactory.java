/*
 * Builds the resource path of a dimension's preset member file for an application type, and
 * creates the empty in-memory member tree that matches a system dimension number. The three static
 * methods share no state. The two path methods pick a folder from the application type and join it
 * with the dimension number and a suffix. The tree factory maps each known dimension number to a
 * new tree instance.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.model.AccountMemTree;
import kd.fi.bcm.business.dimension.model.AuditTrailMemTree;
import kd.fi.bcm.business.dimension.model.ChangeTypeMemTree;
import kd.fi.bcm.business.dimension.model.CurrencyMemTree;
import kd.fi.bcm.business.dimension.model.DataSortMemTree;
import kd.fi.bcm.business.dimension.model.DataTypeMemTree;
import kd.fi.bcm.business.dimension.model.EntityMemTree;
import kd.fi.bcm.business.dimension.model.InternalCompanyMemTree;
import kd.fi.bcm.business.dimension.model.MetricMemTree;
import kd.fi.bcm.business.dimension.model.MultiGAAPMemTree;
import kd.fi.bcm.business.dimension.model.PeriodMemTree;
import kd.fi.bcm.business.dimension.model.ProcessMemTree;
import kd.fi.bcm.business.dimension.model.ProjectMemTree;
import kd.fi.bcm.business.dimension.model.ScenarioMemTree;
import kd.fi.bcm.business.dimension.model.UserDefinedMemTree;
import kd.fi.bcm.business.dimension.model.VersionMemTree;
import kd.fi.bcm.business.dimension.model.YearMemTree;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class DimensionXmlFactory {
    /**
     * Builds prefix + number + "_insert.xml", where the prefix is the folder chosen by the
     * application type. For example, CM with the number "Entity" gives
     * "/xml/cm/Entity_insert.xml". Only EB, CM, RPT, BGBD and BGMD set a prefix.
     */
    public static String getXmlName(String dimensionnum, ApplicationTypeEnum app) {
        String prefix = null;
        String endfix = "_insert.xml";
        if (ApplicationTypeEnum.EB == app ){
            prefix = "/xml/eb/";
        }else if(ApplicationTypeEnum.CM == app){
            prefix = "/xml/cm/";
        }else if(ApplicationTypeEnum.RPT == app){
            prefix = "/xml/rpt/";
        }else if(ApplicationTypeEnum.BGBD == app){
            prefix = "/xml/bgbd/";
        }else if(ApplicationTypeEnum.BGMD == app){
            prefix = "/xml/bgmd/";
        }
        return prefix + dimensionnum + endfix;
    }

    /**
     * Chooses the folder the same way as getXmlName, but the suffix depends on the dimension
     * number.
     */
    public static String getXlsxName(String dimensionnum, ApplicationTypeEnum app) {
        String prefix = null;
        String endfix = "_insert.xml";
        if (ApplicationTypeEnum.EB == app){
            prefix = "/xml/eb/";
        }else if(ApplicationTypeEnum.CM == app){
            prefix = "/xml/cm/";
        }else if(ApplicationTypeEnum.RPT == app){
            prefix = "/xml/rpt/";
        }else if(ApplicationTypeEnum.BGBD == app){
            prefix = "/xml/bgbd/";
        }else if(ApplicationTypeEnum.BGMD == app){
            prefix = "/xml/bgmd/";
        }
        // The Account dimension's number gets "_insert.xlsx", and the literal "Account_express"
        // gets ".xlsx" with no "_insert". Every other number keeps "_insert.xml". For example, RPT
        // with "Account_express" gives "/xml/rpt/Account_express.xlsx".
        if(SysDimensionEnum.Account.getNumber().equals(dimensionnum)) {
            endfix = "_insert.xlsx";
        }else if("Account_express".equals(dimensionnum)) {
            endfix = ".xlsx";
        }
        return prefix + dimensionnum + endfix;
    }

    /**
     * Returns a new, empty tree on every call, so no two callers share one. Each number is matched
     * exactly against a dimension's number. BusinessPartner and MultiBook both yield a
     * UserDefinedMemTree, and DataSort and MyCompany both yield a DataSortMemTree.
     */
    public static AbstractDimensionMemTree getXmlTreemodel( String dimensionName ){
        if(SysDimensionEnum.Account.getNumber().equals(dimensionName))
            return new AccountMemTree();
        else if(SysDimensionEnum.Entity.getNumber().equals(dimensionName))
            return new EntityMemTree();
        else if(SysDimensionEnum.Year.getNumber().equals(dimensionName))
            return new YearMemTree();
        else if(SysDimensionEnum.Period.getNumber().equals(dimensionName))
            return new PeriodMemTree();
        else if(SysDimensionEnum.Scenario.getNumber().equals(dimensionName))
            return new ScenarioMemTree();
        else if(SysDimensionEnum.Process.getNumber().equals(dimensionName))
            return new ProcessMemTree();
        else if(SysDimensionEnum.Currency.getNumber().equals(dimensionName))
            return new CurrencyMemTree();
        else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimensionName))
            return new AuditTrailMemTree();
        else if(SysDimensionEnum.ChangeType.getNumber().equals(dimensionName))
            return new ChangeTypeMemTree();
        else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimensionName))
            return new InternalCompanyMemTree();
        else if(SysDimensionEnum.MultiGAAP.getNumber().equals(dimensionName))
            return new MultiGAAPMemTree();
        else if(SysDimensionEnum.Version.getNumber().equals(dimensionName))
            return new VersionMemTree();
        else if(SysDimensionEnum.Project.getNumber().equals(dimensionName))
            return new ProjectMemTree();
        else if(SysDimensionEnum.BusinessPartner.getNumber().equals(dimensionName))
            return new UserDefinedMemTree();
        else if(SysDimensionEnum.MultiBook.getNumber().equals(dimensionName))
            return new UserDefinedMemTree();
        else if(SysDimensionEnum.DataType.getNumber().equals(dimensionName))
            return new DataTypeMemTree();
        else if(SysDimensionEnum.DataSort.getNumber().equals(dimensionName))
            return new DataSortMemTree();
        else if(SysDimensionEnum.MyCompany.getNumber().equals(dimensionName))
            return new DataSortMemTree();
        else if(SysDimensionEnum.Metric.getNumber().equals(dimensionName))
            return new MetricMemTree();
        else{
            // Any number not listed above, including null, yields null, so callers must check the
            // result before using it.
            return null;
        }
    }
}
