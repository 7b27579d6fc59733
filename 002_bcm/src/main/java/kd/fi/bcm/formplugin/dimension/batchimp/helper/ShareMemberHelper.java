/*
 * Copies a stored source member's properties onto a share member of the same dimension, then marks
 * the share enabled and stamps its modifier and modify time. Common fields are written first. The
 * method then branches on the dimension's number (Entity, Account, Period, Process, AuditTrail,
 * ChangeType, Scenario) to copy fields that only that type carries. The share member is changed
 * only in memory and returned for the caller to save. For accounts, however, the separate account
 * part record is created or updated in the database at once. Entity names go through the
 * name-change record path instead of a plain copy.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ShareMemberHelper {

	/**
	 * 贴源成员属性同步到共享
	 * 
	 * @param dimensionId 维度id
	 * @param sourceMember 贴源成员
	 * @param shareMember 共享成员
	 * @param isShareOfShareMemberParent  是否是共享成员的外部父级
	 * @param originName  原成员名称
	 * @return 共享成员
	 */
	public static DynamicObject syncStorageSourcePropertyToShare(long dimensionId, DynamicObject sourceMember, DynamicObject shareMember,
		boolean isShareOfShareMemberParent, String originName) {
		// Read before anything changes, because the Entity branch compares this pre-sync name with
		// originName to decide whether the name and its history follow the source.
		String oldName = shareMember.getString("name");
		// The aggregation operator is copied only when the caller flags the share as an outer
		// parent of a share member; otherwise the share keeps its own operator.
		if (isShareOfShareMemberParent) {
			shareMember.set("aggoprt", sourceMember.get("aggoprt"));
		}
		shareMember.set("number", sourceMember.get("number"));
		shareMember.set("description", sourceMember.get("description"));
		// Storage type is forced to "3" whatever the source's own storage type is.
		shareMember.set("storagetype", "3");
		// 自定义属性
		for (int i = 1; i < 11; i++) {
			// i runs from 1 to 10, so the properties dpropertyid1 through dpropertyid10 are
			// copied.
			shareMember.set("dpropertyid" + i, sourceMember.get("dpropertyid" + i));
		}
		// The dimension's number, read next, chooses which type-specific branches below run.
		DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension");
		String type = dimensionDy.getString("number");
		if (!dimensionDy.getBoolean("issysdimension")) {
			shareMember.set("datatype", sourceMember.get("datatype"));
			shareMember.set("value", sourceMember.get("value"));
			// Checked against the share's entity type so that entity types without an enumitem
			// field are skipped rather than set.
			if (shareMember.getDataEntityType().getProperties().containsKey("enumitem")) {
				shareMember.set("enumitem", sourceMember.get("enumitem"));
			}
		}
		// For Entity the name is not copied here; setNameChangeRd copies it only under its own
		// condition. Every other dimension type takes the source name unconditionally in the else
		// branch.
		if ("Entity".equals(type)) {
			shareMember.set("currency", sourceMember.get("currency"));
			shareMember.set("ctrlorg", sourceMember.get("ctrlorg"));
			shareMember.set("isinnerorg", sourceMember.get("isinnerorg"));
			shareMember.set("isindependentorg", sourceMember.get("isindependentorg"));
			// 设置名称变更记录
			setNameChangeRd(sourceMember,shareMember,oldName,originName);
		} else {
			shareMember.set("name", sourceMember.get("name"));
		}
		// Datatype, value and enumitem are copied again here, so a system Account dimension, which
		// skips the non-system block above, still receives them.
		if ("Account".equals(type)) {
			// 账户类型特殊属性
			shareMember.set("islosscarry", sourceMember.get("islosscarry"));
			shareMember.set("iscaltype", sourceMember.get("iscaltype"));
			shareMember.set("datatype", sourceMember.get("datatype"));
			shareMember.set("simplename", sourceMember.get("simplename"));
			shareMember.set("accountuse", sourceMember.get("accountuse"));
			shareMember.set("accounttype", sourceMember.get("accounttype"));
			shareMember.set("drcrdirect", sourceMember.get("drcrdirect"));
			shareMember.set("isparticipmerge", sourceMember.get("isparticipmerge"));
			shareMember.set("isrelateorg", sourceMember.get("isrelateorg"));
			shareMember.set("value", sourceMember.get("value"));
			assembleAccountOffsetProperty(sourceMember, shareMember);

			if(shareMember.getDataEntityType().getProperties().containsKey("enumitem")){
				shareMember.set("enumitem", sourceMember.get("enumitem"));
			}

			shareMember.set("exchange", sourceMember.get("exchange"));
			shareMember.set("entryrate", sourceMember.get("entryrate"));
			// Effective settings from dm_entry are synced only when the source is an account
			// member tree record and its id differs from the share's. This keeps a member from
			// being synced onto itself.
			if ("bcm_accountmembertree".equals(sourceMember.getDynamicObjectType().getName())) {
				Long storeMemberId = sourceMember.getLong("id");
				if (!storeMemberId.equals(shareMember.getLong("id"))) {
					ImportHelper.syncDimmEffectiveSetting(sourceMember.getDynamicObjectCollection("dm_entry"), shareMember);
				}

			}
		}

		if ("Period".equals(type)) {
			shareMember.set("simplename", sourceMember.get("simplename"));
			shareMember.set("effmonth", sourceMember.get("effmonth"));
			shareMember.set("effday", sourceMember.get("effday"));
			shareMember.set("expmonth", sourceMember.get("expmonth"));
			shareMember.set("expday", sourceMember.get("expday"));
		}
		if ("Process".equals(type)) {
			shareMember.set("enablehisrec", sourceMember.get("enablehisrec"));
			shareMember.set("dchangetype", sourceMember.get("dchangetype"));
			shareMember.set("datasource", sourceMember.get("datasource"));
		}
		if ("AuditTrail".equals(type)) {
			shareMember.set("datasource", sourceMember.get("datasource"));
		}
		if ("ChangeType".equals(type)) {
			shareMember.set("isyearendchargeagaint", sourceMember.get("isyearendchargeagaint"));
			shareMember.set("datatype", sourceMember.get("datatype"));
			shareMember.set("changeway", sourceMember.get("changeway"));
			shareMember.set("isexchange", sourceMember.get("isexchange"));
		}
		if ("Scenario".equals(type)) {
			// The value is read with getString, so the share receives the string form of
			// dchangetype.
			shareMember.set("dchangetype", sourceMember.getString("dchangetype"));
			shareMember.set("enablehisrec", sourceMember.get("enablehisrec"));
		}

		// Runs last for every dimension type, after all property copies.
		updateModifyInfo(shareMember);
		return shareMember;
	}

	/**
	 * 如果源成员有科目部件，但共享成员没有科目部件，则为其创建科目部件，否则更新共享成员的科目部件，并设置其是否主体抵消属性与源成员一致
	 */
	private static void assembleAccountOffsetProperty(DynamicObject sourceMember, DynamicObject shareMember){
		DynamicObject sourceMemberPart = sourceMember.getDynamicObject("accountpart");
		if(sourceMemberPart == null){
			return;
		}
		DynamicObject accountPartDy = shareMember.getDynamicObject("accountpart");
		if (Objects.isNull(accountPartDy)) {
			// The new part is saved at once; only its id is assigned to the share's accountpart.
			long newPartId = createNewAccountPart(sourceMemberPart.getBoolean("isaccountoffset"));
			shareMember.set("accountpart",newPartId);
		} else {
			accountPartDy.set("isaccountoffset", sourceMemberPart.getBoolean("isaccountoffset"));
			// The existing part is written to the database immediately, whether or not the share
			// member is saved later.
			SaveServiceHelper.update(new DynamicObject[] {accountPartDy});
		}
	}

	private static long createNewAccountPart(boolean userDefinedIsAccountOffset) {
		DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
		// The id is assigned before saving; the id read back from the first saved object is what
		// gets returned.
		newPartDy.set("id",  DBServiceHelper.genGlobalLongId());
		newPartDy.set("isaccountoffset", userDefinedIsAccountOffset);
		DynamicObject part= (DynamicObject)SaveServiceHelper.save(newPartDy.getDynamicObjectType(), new DynamicObject[] { newPartDy })[0];
		return part.getLong("id");
	}

	/**
	 * 设置名称修改信息
	 */
	private static void setNameChangeRd(DynamicObject sourceMember, DynamicObject shareMember, String oldName, String originName) {
		DynamicObjectCollection sourceRecords = sourceMember.getDynamicObjectCollection("namechangerds");
		// The name, simple name and records are replaced only when the share still carried
		// originName before the sync; otherwise all three stay untouched.
		if (oldName.equals(originName)) {
			shareMember.set("name",  sourceMember.getString("name"));
			shareMember.set("simplename",  sourceMember.getString("simplename"));
			shareMember.set("modifytime", TimeServiceHelper.now());
			DynamicObjectCollection nameRecords = shareMember.getDynamicObjectCollection("namechangerds");
			// Existing rows are dropped and rebuilt from the source, so the share's name history
			// mirrors the source's row for row.
			nameRecords.clear();
			sourceRecords.forEach(s->{
				DynamicObject newRow = nameRecords.addNew();
				newRow.set("namerds",  s.getString("namerds"));
				newRow.set("simplenamerds",  s.getString("simplenamerds"));
				newRow.set("nameeffdate",  s.getDate("nameeffdate"));
				newRow.set("nameexpdate",  s.getDate("nameexpdate"));
				// Each copied row gets the current time as its modify time, while the modifier is
				// taken from the source row.
				newRow.set("namemodifytime", TimeServiceHelper.now());
				newRow.set("namemodifier", s.get("namemodifier"));
				// Read after addNew, so seq equals the new row count; for three source rows that
				// gives 1, 2, 3 in source order.
				newRow.set("seq",nameRecords.size());
			});
			shareMember.set("namechangerds", nameRecords);
		}
	}

	private static void updateModifyInfo(DynamicObject dy) {
		dy.set("enable", "1");
		LocalDateTime localDateTime = LocalDateTime.now();
		ZoneId zone = ZoneId.systemDefault();
		// Converts the local wall-clock time through the system default zone, which yields the
		// current instant as a java.util.Date.
		Instant instant = localDateTime.atZone(zone).toInstant();
		Date createTime = Date.from(instant);
		dy.set("modifytime", createTime);
		// The modifier is the user of the current request context.
		dy.set("modifier", RequestContext.get().getUserId());
	}

}
