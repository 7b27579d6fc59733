package kd.fi.bcm.formplugin.dimensionnew;

/**
 * Edit plugin for Entity (organisation) members, the page the member tree opens to add or edit one; it supplies the
 * Entity member entity names to the member edit base, which loads, saves and clears the changed flag.
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit {

	@Override
	protected String getModelType() {
		return "bcm_entitymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_entitymembertree";
	}
}
