-- Tables named by the application's SQL (kd.bos.db.DB runs it on an in-memory H2 database); created on first use.
-- Each table views the stored objects of an entity (kd.bos.db.StoreTables): t_x holds x unless named below as
-- "t_x = entity" or, for an entry's table, "t_x = entity.entry".
-- t_bcm_structofent = bcm_entitymembertree
-- t_bcm_structoficentity = bcm_icmembertree
-- t_bcm_structofscene = bcm_scenemembertree
-- t_bcm_structoffy = bcm_fymembertree
-- t_bcm_structofperiod = bcm_periodmembertree
-- t_bcm_structofchangetype = bcm_changetypemembertree
-- t_bcm_rptadjustcomdim = bcm_rptadjust.commembentry
-- t_bcm_mergeprogress = bcm_mergeprogressentity
-- t_bcm_entitybizrecord = bcm_entitymembertree.bizchangerds
-- t_bcm_entitynamerecord = bcm_entitymembertree.namechangerds
-- t_bcm_template = bcm_templateentity
-- t_bcm_reportlist = bcm_reportlistentity
-- t_bcm_mergecontrol = bcm_mergecontrolstatus
-- t_meta_bizapp = bos_devportal_bizapp
CREATE TABLE t_bcm_model (fid BIGINT PRIMARY KEY, fshownumber VARCHAR(100));
CREATE TABLE t_bcm_structofent (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fparentid BIGINT);
CREATE TABLE t_bcm_structoficentity (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE t_bcm_structofscene (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE t_bcm_structoffy (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE t_bcm_structofperiod (fid BIGINT PRIMARY KEY, fmodelid BIGINT);
CREATE TABLE t_bcm_structofchangetype (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fchangeway VARCHAR(10), fisexchange VARCHAR(1));
CREATE TABLE t_bcm_structofaccount_dm (fid BIGINT, fdim BIGINT, fval VARCHAR(4000));
CREATE TABLE t_bcm_invsharerela (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fshareholderid BIGINT, finvesteecompanyid BIGINT,
    fsharescale DECIMAL(23, 10), fisout VARCHAR(1), finvestdate TIMESTAMP);
CREATE TABLE t_bcm_invchangestatus (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, ffyid BIGINT, fperiodid BIGINT, fstatus VARCHAR(10));
CREATE TABLE t_bcm_rptadjust (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fsubmittime TIMESTAMP, fsubmitterid BIGINT,
    fratifytime TIMESTAMP, fratifierid BIGINT, freviewerid BIGINT, freviewtime TIMESTAMP, fcallbackerid BIGINT,
    fcallbacktime TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT);
CREATE TABLE t_bcm_rptadjustdata (fid BIGINT PRIMARY KEY, fmodelid BIGINT, folaporg VARCHAR(100));
CREATE TABLE t_bcm_rptadjustcomdim (fentryid BIGINT PRIMARY KEY, fid BIGINT, fdimensionid BIGINT, fmemberid BIGINT);
CREATE TABLE t_bcm_checkrecord (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fisautoelim VARCHAR(1), fadjustnumber VARCHAR(100),
    fdiffmode VARCHAR(10), fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE t_bcm_mergecontrolentity (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT,
    forgid BIGINT, fcalculatestatus VARCHAR(10), fflowstatus VARCHAR(10), fpccalculatestatus VARCHAR(10), fpcflowstatus VARCHAR(10),
    fbegintime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE t_bcm_mergecontrol (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT,
    forgnumber VARCHAR(100), fcurrencynumber VARCHAR(100), fcalculatestatus VARCHAR(10), fflowstatus VARCHAR(10),
    farchivestatus VARCHAR(10), fprogressid BIGINT, fflowtaskid BIGINT, fbegintime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE t_bcm_mergetransferstatus (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT,
    fstatus VARCHAR(10), factoruser BIGINT, fbegintime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE t_bcm_stagestatus (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT,
    forgnumber VARCHAR(100));
CREATE TABLE t_bcm_dealinfo (fid BIGINT PRIMARY KEY, fmerctlentity BIGINT, fflowstep BIGINT, flaststep BIGINT, fdealuser BIGINT,
    foperation VARCHAR(10), fdealtime TIMESTAMP, fopinion VARCHAR(2000));
CREATE TABLE t_bcm_flowtask (fid BIGINT PRIMARY KEY, fbizid BIGINT, fstepid BIGINT, flaststepid BIGINT, flasttaskid BIGINT,
    faction VARCHAR(10), factorid BIGINT, ffinishtime TIMESTAMP, fopinion VARCHAR(2000), ftraceid VARCHAR(100));
CREATE TABLE t_bcm_mergeprogress (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), ffailedlog VARCHAR(4000), fbizrulelog VARCHAR(4000));
CREATE TABLE t_bcm_isdatatrace_from (fid BIGINT, fmodelid BIGINT, fsearchkey VARCHAR(500));
CREATE TABLE t_bcm_functionpermlog (fid BIGINT PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE t_bcm_entitybizrecord (fid BIGINT, fentryid BIGINT, fentityid BIGINT, feffdate TIMESTAMP, fexpdate TIMESTAMP,
    fseq INT, fchangetype VARCHAR(100), fmodifier BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE t_bcm_entitynamerecord (fid BIGINT, fentryid BIGINT, fentityid BIGINT, fname VARCHAR(500), fsimplename VARCHAR(500),
    feffdate TIMESTAMP, fexpdate TIMESTAMP, fseq INT, fmodifier BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE t_bcm_currencyrecord (fid BIGINT, fentryid BIGINT, fseq INT, fcurrencyeffdate TIMESTAMP, fcurrencymodifier BIGINT,
    fcurrencymodifytime TIMESTAMP);
CREATE TABLE t_bcm_datacollect (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT,
    ftemplateid BIGINT, forgid BIGINT, fcollectstatus VARCHAR(1));
CREATE TABLE t_bcm_reportlist (fid BIGINT PRIMARY KEY, fgroupid BIGINT);
CREATE TABLE t_bcm_chkformulaentry (fid BIGINT, fentryid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bcm_checktmpl_act (fid BIGINT, fentryid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bcm_checktmpl_detail (fid BIGINT, fentryid BIGINT, fmemberid BIGINT);
CREATE TABLE t_bcm_specialrate (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10));
CREATE TABLE t_bcm_userdefcvtformula (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10));
CREATE TABLE t_bcm_template (fid BIGINT PRIMARY KEY, fgroup BIGINT, fversionnumber INT, fhasdefaultauth VARCHAR(1));
CREATE TABLE t_fidm_chaptermodule (fid BIGINT PRIMARY KEY, fmoduleid BIGINT);
CREATE TABLE t_perm_userpermdetail (fid VARCHAR(36), fdimid BIGINT, fbizappid VARCHAR(36));
CREATE TABLE t_perm_rolepermdetial (fid VARCHAR(36), fpermitemid VARCHAR(36), fentitytypeid VARCHAR(100));
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizcloudid VARCHAR(36), fmasterid VARCHAR(36),
    fdeploystatus VARCHAR(1));
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fseq INT);
CREATE TABLE t_meta_bizcloud_l (fpkid VARCHAR(36), fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_appruntime (fid VARCHAR(36) PRIMARY KEY, falluserapp VARCHAR(1));
