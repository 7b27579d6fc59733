package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.fi.bcm.common.PairList;

/**
 * Runs the business rules of processes for an organisation in a currency; true when all ran.
 */
public interface IBizRuleExecuteService {

    boolean executeCommonRule(String process, String currency);

    boolean executeMultiOrgCommonRule(String process, String currency, PairList<Long, String> orgNums);

    boolean executeRule(List<String> processes, String currency);

    boolean executeRule(String process, String currency);

    boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgNums);
}
