package kd.fi.bcm.business.integration.model;

import java.util.List;

import kd.fi.bcm.common.Pair;

/** What an integration run works on. Members are given as (id, number) pairs. */
public interface IIntegrationContext {
    /** The source system (data source scheme) the data is read from. */
    Pair<Long, String> getSrcsys();

    Pair<Long, String> getModel();

    Pair<Long, String> getScenario();

    Pair<Long, String> getYear();

    Pair<Long, String> getPeriod();

    /** The mapping relations of the run. */
    List<RelationModel> getRelations();
}
