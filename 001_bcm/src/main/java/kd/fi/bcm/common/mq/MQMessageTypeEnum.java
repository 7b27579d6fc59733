package kd.fi.bcm.common.mq;

/** Kinds of messages the application publishes. */
public enum MQMessageTypeEnum {
    Type_Local_Cache_Clear,
    Type_Template_Cache_Clear,
    Type_TemplateDispense_Cache_Clear,
    Type_Audit_Summary_Log,
    Type_Op_event_Log,
    Type_DataCollect,
    Type_DataTrace_DataFrom
}
