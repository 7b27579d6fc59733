/*
 * Holds one configuration-type business rule for import and export, with nested condition, include
 * and except rows, and turns it into indented JSON text. Each nested class writes its own fields
 * as a JSON object in toString. The outer toString joins those objects with the rule's code, name,
 * tag and expression, then parses the assembled text through JSONObjectUtil and prints it again
 * with fastjson. Setters store their argument as given, so the three lists and Exps must be
 * non-null before toString is called.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.json.JSONObjectUtil;

public class BizRuleConfigImportAndExport {
    /**
     * Fields carry the capitalised names used as JSON keys. LogTag is the exception and is written
     * under the key LogicTag.
     */
    private String LogicCode;
    private String LogicName;
    private String LogTag;
    private List<ConfigCondition> Condition;
    private List<ConfigInclude> Include;
    private List<ConfigExcept> Except;
    private String Exps;

    public static class ConfigCondition {
        private String Conn;
        private String Dim;
        private String Type;
        private String Method;
        private String Value;
        private String Values;
        private String Prior;


        public String getConn() {
            return Conn;
        }

        public void setConn(String conn) {
            Conn = conn;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        public String getType() {
            return Type;
        }

        public void setType(String type) {
            Type = type;
        }

        public String getMethod() {
            return Method;
        }

        public void setMethod(String method) {
            Method = method;
        }

        public String getValue() {
            return Value;
        }

        public void setValue(String value) {
            Value = value;
        }

        public String getValues() {
            return Values;
        }

        public void setValues(String values) {
            Values = values;
        }

        public String getPrior() {
            return Prior;
        }

        public void setPrior(String prior) {
            Prior = prior;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            // Every value is wrapped in quotes after escaping quotes and backslashes. A null field
            // is therefore written as the string "null".
            sb.append("\"Conn\":").append("\"").append(escapeJson(Conn)).append("\",");
            sb.append("\"Dim\":").append("\"").append(escapeJson(Dim)).append("\",");
            sb.append("\"Type\":").append("\"").append(escapeJson(Type)).append("\",");
            sb.append("\"Method\":").append("\"").append(escapeJson(Method)).append("\",");
            sb.append("\"Value\":").append("\"").append(escapeJson(Value)).append("\",");
            sb.append("\"Values\":").append("\"").append(escapeJson(Values)).append("\",");
            sb.append("\"Prior\":").append("\"").append(escapeJson(Prior)).append("\"");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Same two fields and JSON layout as ConfigExcept, with Dim written before Member.
     */
    public static class ConfigInclude {
        private String Member;
        private String Dim;

        public String getMember() {
            return Member;
        }

        public void setMember(String member) {
            Member = member;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"Dim\":").append("\"").append(escapeJson(Dim)).append("\",");
            sb.append("\"Member\":").append("\"").append(escapeJson(Member)).append("\"");
            sb.append("}");
            return sb.toString();
        }
    }

    public static class ConfigExcept {
        private String Member;
        private String Dim;

        public String getMember() {
            return Member;
        }

        public void setMember(String member) {
            Member = member;
        }

        public String getDim() {
            return Dim;
        }

        public void setDim(String dim) {
            Dim = dim;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"Dim\":").append("\"").append(escapeJson(Dim)).append("\",");
            sb.append("\"Member\":").append("\"").append(escapeJson(Member)).append("\"");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
     * before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c.
     */
    private static String escapeJson(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }


    public String getLogicCode() {
        return LogicCode;
    }

    public void setLogicCode(String logicCode) {
        LogicCode = logicCode;
    }

    public String getLogicName() {
        return LogicName;
    }

    public void setLogicName(String logicName) {
        LogicName = logicName;
    }

    public String getLogTag() {
        return LogTag;
    }

    public void setLogTag(String logTag) {
        LogTag = logTag;
    }

    public String getExps() {
        return Exps;
    }

    public void setExps(String exps) {
        Exps = exps;
    }

    public List<ConfigCondition> getCondition() {
        return Condition;
    }

    public void setCondition(List<ConfigCondition> condition) {
        Condition = condition;
    }

    public List<ConfigInclude> getInclude() {
        return Include;
    }

    public void setInclude(List<ConfigInclude> include) {
        Include = include;
    }

    public List<ConfigExcept> getExcept() {
        return Except;
    }

    public void setExcept(List<ConfigExcept> except) {
        Except = except;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"").append("LogicCode").append("\":\"").append(escapeJson(LogicCode)).append("\",");
        sb.append("\"").append("LogicName").append("\":\"").append(escapeJson(LogicName)).append("\",");
        // LogTag is written under the key LogicTag and is not passed through escapeJson.
        sb.append("\"").append("LogicTag").append("\":\"").append(LogTag).append("\",");

        // List.toString wraps the elements' own toString output in [ ] separated by ", ", which
        // gives a JSON array of the objects above, and an empty list gives []. A null list, or a
        // null Exps two lines below, throws NullPointerException here. That happens outside the
        // try, so it is not turned into the KDBizException below.
        sb.append("\"").append("Condition").append("\":").append(Condition.toString()).append(",");
        sb.append("\"").append("Include").append("\":").append(Include.toString()).append(",");
        sb.append("\"").append("Except").append("\":").append(Except.toString()).append(",");

        // Double quotes in the expression become single quotes so they cannot end the JSON string.
        // Backslashes in it are left as they are.
        String newExps = Exps.replaceAll("\"", "'");
        sb.append("\"").append("Exps").append("\":\"").append(newExps).append("\"}");
        try {
            // 格式化字符串
            com.alibaba.fastjson.JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(sb.toString());
            return JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
        } catch (Exception e) {
            // Any failure while parsing or printing is reported with the rule's code in the
            // message, and the caught exception is not attached.
            throw new KDBizException(String.format(ResManager.loadKDString("配置类规则%s转Json格式失败", "BizRuleConfigImportAndExport_0", "fi-bcm-formplugin", new Object[0]), LogicCode));
        }

    }
}
