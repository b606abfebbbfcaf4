/*
 * Keeps dated versions of bills during the audit, unaudit and delete operations. Before the
 * transaction, each bill must have an accounting org and an app number. Cost parameters are then
 * read to find which combinations of org, bill type and app number have date control switched on.
 * For controlled bills, unaudit saves a copy as an expired history record linked back by sourceid.
 * Audit compares the bill with its latest history record and either takes over that record's start
 * date or keeps both records, and delete is refused once a date is set. Bills without date control
 * only get default dates filled in.
 */
package kd.macc.aca.opplugin.effect;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Subclasses supply the field lists and entity keys that drive loading and comparison. The hook
 * beforeExecuteOpTransactionEf runs after every bill has been handled.
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {
  private final Log logger = LogFactory.getLog(CommonEfOpPlugin.class);

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    Set<String> propSet =
        Sets.union(
            Sets.union(
                Sets.union(this.getHeaderDiffList(), this.getEntryDiffList()),
                this.getSubEntryDiffList()),
            getEffectProps()
                );
    e.getFieldKeys().addAll(propSet);

    Set<String> addFieldKeys = getAddFieldKeys();
    // Extra keys are optional; a null or empty set adds nothing.
    if (!CadEmptyUtils.isEmpty(addFieldKeys)) {
      e.getFieldKeys().addAll(addFieldKeys);
    }
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();
    String operationKey = e.getOperationKey();

    if (CadEmptyUtils.isEmpty(dataEntities)) {
      return;
    }
    Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
    Set<String> appNumSet = Sets.newHashSetWithExpectedSize(3);
    // The first pass only validates and collects data. One bill without an org or app number
    // cancels the whole batch before any bill is changed.
    for (DynamicObject dataEntity : dataEntities) {

      DynamicObject org = dataEntity.getDynamicObject(getOrgKey());
      if (org == null) {
        e.setCancel(true);
        e.setCancelMessage(
            ResManager.loadKDString(
                "未获取到核算组织，请检查核算组织设值。", "CommonEfOpPlugin_0", "macc-aca-opplugin", new Object[0]));
        return;
      }
      long orgId = org.getLong("id");

      String appNum = dataEntity.getString("appnum");
      if (StringUtils.isEmpty(appNum)) {
        e.setCancel(true);
        e.setCancelMessage(
            ResManager.loadKDString(
                "未获取到业务标识，请检查业务标识设值。", "CommonEfOpPlugin_1", "macc-aca-opplugin", new Object[0]));
        return;
      }
      orgIdSet.add(orgId);
      appNumSet.add(appNum);
    }
    // Each key is the org id, entity name and app number joined with no separator. The loop below
    // builds the same string to test membership: org "100", entity "x", app "y" gives "100xy".
    List<String> startEfStr = this.getStartEfStr(orgIdSet, appNumSet);
    for (DynamicObject dataEntity : dataEntities) {

      String orgId = dataEntity.getDynamicObject(getOrgKey()).getString("id");
      String entityId = dataEntity.getDataEntityType().getName();
      String appNum = dataEntity.getString("appnum");
      if (startEfStr.contains(orgId.concat(entityId).concat(appNum))) {
        // Any other operation key leaves controlled bills untouched.
        switch (operationKey) {
          case "audit":
            /** 审核时- 1.查询源单是否存在 存在:执行【差异比较与处理】 不存在:执行【存储日期处理】 */
            this.efAudit(dataEntity);
            break;
          case "unaudit":
            /** 反审核时-向历史表插入数据 */
            efUnAudit(dataEntity, e);
            break;
          case "delete":
            efDelete(dataEntity, e);
            break;
            default:break;
        }

      } else {
        // Date control is off for this bill, so only missing dates are filled and existing ones
        // are kept.
        logger.info("核算组织".concat(orgId).concat("单据标识").concat(entityId).concat("业务标识").concat(appNum).concat("在成本参数未开启有效日期控制"));
        Date effectDate = dataEntity.getDate("effectdate");
        if (effectDate == null){
          dataEntity.set("effectdate",DateUtils.getDefaultEffectDate());
        }
        Date expDate = dataEntity.getDate("expdate");
        if (expDate == null){
          dataEntity.set("expdate",DateUtils.getDeFaultExpDate());
        }
      }
    }
    // This still runs when efDelete or efUnAudit has set a cancel, because those cancels do not
    // stop the loop.
    this.beforeExecuteOpTransactionEf();

  }

  /**
   * A no-op by default. Subclasses override it to add their own pre-transaction work.
   */
  protected void beforeExecuteOpTransactionEf(){}

  /**
   * Only a bill with both dates empty may be deleted. A cancel here applies to the whole
   * operation.
   */
  private void efDelete(DynamicObject dataEntity, BeforeOperationArgs e) {
    Date effectDate = dataEntity.getDate("effectdate");
    Date expDate = dataEntity.getDate("expdate");
    if (expDate != null || effectDate != null) {
      e.setCancel(true);
      e.setCancelMessage(
          ResManager.loadKDString(
              "当前核算组织下单据在成本参数开启了有效日期控制，单据不允许删除。",
              "CommonEfOpPlugin_2",
              "macc-aca-opplugin",
              new Object[0]));
      return;
    }
  }

  /**
   * 反审核时克隆当前单据生成一条已失效的历史记录
   *
   * @param dataEntity
   * @param e
   */
  private void efUnAudit(DynamicObject dataEntity, BeforeOperationArgs e) {
    String entityId = dataEntity.getDataEntityType().getName();

    /** 备份单据（存在来源单）不允许反审核；否则克隆一条新数据作为历史记录 */
    long sourceId = dataEntity.getLong("sourceid");
    // A non-empty sourceid marks this bill as a history copy, and copies cannot be unaudited.
    if (!CadEmptyUtils.isEmpty(sourceId)) {
      e.setCancel(true);
      e.setCancelMessage(
          ResManager.loadKDString(
              "当前核算组织下单据在成本参数开启了有效日期控制，备份单据不允许反审核。",
              "CommonEfOpPlugin_3",
              "macc-aca-opplugin",
              new Object[0]));
      return;
    }

    /** 克隆当前数据插入 */
    CloneUtils cloneUtils = new CloneUtils(true, true);
    // The clone becomes the history record. It gets a fresh bill number, expires now, has
    // effectstatus 0, and its sourceid points back to this bill so efAudit can find it.
    DynamicObject clone = (DynamicObject) cloneUtils.clone(dataEntity);
    Date now = DateUtils.getCurrentSystemTime();
    String newBillNo = ID.genStringId();
    clone.set(getBillNoKey(), newBillNo);
    clone.set("expdate", now);
    clone.set("effectstatus", 0);
    clone.set("sourceid", dataEntity.getLong("id"));
    clone.set("creator", RequestContext.get().getCurrUserId());
    clone.set("createtime", now);
    // The copy is saved through its own save operation while the unaudit is still before its
    // transaction.
    OperationResult result =
        OperationServiceHelper.executeOperate(
            "save", entityId, new DynamicObject[] {clone}, OperateOption.create());
    if (result.isSuccess()) {
      logger.info("反审核创建历史单成功，单号：{}", newBillNo);
      // The live bill's new period starts at the same instant the history copy expires, so the two
      // periods meet.
      dataEntity.set("effectdate", now);

    } else {
      logger.error("反审核创建历史单失败:{}", OperationResultHelper.errorMsgHandle(result));
      // A failed history save cancels the unaudit and shows the save errors.
      e.setCancel(true);
      e.setCancelMessage(OperationResultHelper.errorMsgHandle(result));
    }
    return;
  }

  /**
   * 当前审核的数据 查询历史对比数据
   * 若当前数据单据头数据与查出来的单据头数据一致，则再判断单据体是否也一致。
   * 若一致，则当前数据取旧一条的生效日期，将旧一条记录删除；
   * 若不一致，则保存存在差异的历史单据
   * 若无历史数据，则设置默认生效日期与失效日期
   *
   * @param dataEntity
   */
  private void efAudit(DynamicObject dataEntity) {
    String entityId = dataEntity.getDataEntityType().getName();
    Set<String> headerDiffList = getHeaderDiffList();
    Set<String> entryDiffList = getEntryDiffList();
    Set<String> subEntryDiffList = getSubEntryDiffList();
    Set<String> effectProps = this.getEffectProps();
    // Builds the select list for the load below. For example, header {a}, entry key "e" and entry
    // field "q" give "a,<effect props>,billstatus,e.q".
    String headerNames = String.join(",", headerDiffList);
    String effectNames = String.join(",",effectProps );
    headerNames = headerNames.concat(",").concat(effectNames).concat(",").concat("billstatus");
    for (String entryPropName : entryDiffList) {
      headerNames =
          headerNames
              .concat(",")
              .concat(this.getEntryEntityKey().concat(".").concat(entryPropName));
    }
    for (String subEntryPropName : subEntryDiffList) {
      headerNames =
          headerNames.concat(",").concat(getSubEntryEntityKey().concat(".").concat(subEntryPropName));
    }

    long id = dataEntity.getLong("id");
    // Sorting by expdate descending puts the history record with the latest expiry first, which is
    // the copy made by the most recent unaudit.
    DynamicObject[] historyList =
        BusinessDataServiceHelper.load(
            entityId,
            headerNames,
            new QFilter[] {new QFilter("sourceid", "=", id)},
            "expdate desc");
    if (!CadEmptyUtils.isEmpty(historyList)) {
      /**
       * 1.若存在历史单据，比较头差异字段，比较不一致，结束流程<br>
       * 2.比较头差异字段一致 逐条比较单据体
       * 2.1若单据体存在差异，保存差异后的历史单据
       * 2.2若不存在差异，删除此历史单据，更新当前单据的生效日期为历史单据的生效日期
       */
      DynamicObject previousDy = historyList[0];
      boolean isHeaderSame = this.checkHeader(dataEntity, previousDy);
      // If the headers differ, nothing is changed: the bill keeps its dates and the history record
      // stays.
      if (isHeaderSame) {
        // checkEntry() 返回非空表示单据体存在差异
        DynamicObject modifiedDy = this.checkEntry(dataEntity, previousDy);
        if (modifiedDy != null) {
            // previousDy holds only the selected fields, and checkEntry has removed its matching
            // rows. The history bill is therefore reloaded in full by primary key before it is
            // saved.
            modifiedDy = BusinessDataServiceHelper.loadSingle(modifiedDy.getPkValue(), entityId);
            OperationResult result =
                OperationServiceHelper.executeOperate(
                    "save", entityId, new DynamicObject[] {modifiedDy}, OperateOption.create());
            if (result.isSuccess()) {
                logger.info("单据体存在差异，保存差异数据成功:{}", modifiedDy.getString(getBillNoKey()));
            } else {
                // A failed save is only logged; the audit goes on.
                logger.error("单据体存在差异，保存差异数据失败:{}", OperationResultHelper.errorMsgHandle(result));
            }
        } else {
            // Nothing differs, so the bill takes over the history record's start date with the
            // default expiry, and the history record is deleted. An unaudit followed by an
            // unchanged re-audit therefore leaves a single record with the original start date.
            dataEntity.set("effectdate", previousDy.getDate("effectdate"));
            dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
            previousDy.set("billstatus", "A");
            DeleteServiceHelper.delete(dataEntity.getDataEntityType(), new Object[] {previousDy.getPkValue()});
        }
      }
    } else {
      // With no history record, as on a first audit, the bill gets the default date range.
      dataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
      dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
    }
  }

  /**
   * 对比单据头字段
   *
   * @param dataEntity
   * @param previousDy
   * @return
   */
  private boolean checkHeader(DynamicObject dataEntity, DynamicObject previousDy) {
    // 比较字段
    Set<String> headerDiffList = this.getHeaderDiffList();
    // An empty list means every property of the entity is compared.
    if (headerDiffList.isEmpty()) {
      headerDiffList =
          EntityPropertyHelper.getPropertys(dataEntity.getDataEntityType().getName());
    }
    // These bookkeeping fields always differ between a bill and its history copy, so they are
    // removed from the set before comparing.
    headerDiffList.removeAll(
        Sets.newHashSet(this.getBillNoKey(), "billstatus", "modifier", "effectstatus", "sourceid", "modifytime", "effectdate", "expdate", "creator", "createtime", "auditor", "auditdate"
                ));
    // Values are compared by toString. Two nulls count as equal, while a null on only one side
    // makes the headers differ.
    for (String headerProp : headerDiffList) {
      Object currentObj = dataEntity.get(headerProp);
      Object preObj = previousDy.get(headerProp);
      if (currentObj != null && preObj != null) {
        if (!currentObj.toString().equals(preObj.toString())) {
          return false;
        }
      } else if (currentObj == null && preObj != null) {
        return false;
      } else if (currentObj != null && preObj == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * 对比单据体字段 逐项判断差异
   *
   * @param dataEntity
   * @param previousDy
   * @return
   */
  private DynamicObject checkEntry(DynamicObject dataEntity, DynamicObject previousDy) {
    boolean modifyFlag = false;
    DynamicObjectCollection currentEntry = dataEntity.getDynamicObjectCollection(this.getEntryEntityKey());
    DynamicObjectCollection preEntry = previousDy.getDynamicObjectCollection(this.getEntryEntityKey());
    // 比较字段
    Set<String> entryDiffList = getEntryDiffList();
    if (entryDiffList.isEmpty()) {
      entryDiffList =
          EntityPropertyHelper.getEntryPropertys(
              dataEntity.getDataEntityType().getName(), this.getEntryEntityKey());
    }
    //存放最新分录数据
    Set<String> currentEntryKey = Sets.newHashSetWithExpectedSize(currentEntry.size());
    // Builds one signature per current row from its non-null diff fields, using the id for
    // references, followed by its sub-entry values. For example, a material with id 101 and qty 2
    // gives "1012". Null fields add nothing.
    for (DynamicObject curEntryItem : currentEntry) {
      StringBuilder currentItemKey = new StringBuilder();
      for (String field : entryDiffList) {
        Object o = curEntryItem.get(field);
        if (o != null){
          if( o instanceof  DynamicObject){
            currentItemKey.append(((DynamicObject) o).getLong("id"));
          } else {
            currentItemKey.append(o.toString());
          }
        }
      }
      DynamicObjectCollection productSubEntry =  curEntryItem.getDynamicObjectCollection(this.getSubEntryEntityKey());
      for (DynamicObject subEntry : productSubEntry) {
        Set<String> subEntryDiffList = this.getSubEntryDiffList();
        StringBuilder currentSubKey = new StringBuilder();
        for (String diffKey : subEntryDiffList) {
          Object o = subEntry.get(diffKey);
          if (o != null) {
            if (o instanceof DynamicObject) {
              currentSubKey.append(((DynamicObject) o).getLong("id"));
            } else {
              currentSubKey.append(o.toString());
            }
          }
        }
        currentItemKey.append(currentSubKey);
      }
      currentEntryKey.add(currentItemKey.toString());
    }

    // Each history row gets the same kind of signature. A match removes the row from previousDy's
    // collection; any history row without a match sets modifyFlag.
    for (Iterator<DynamicObject> iterator = preEntry.iterator(); iterator.hasNext();) {
      DynamicObject preEntryItem = iterator.next();

      StringBuilder preEntryItemKey = new StringBuilder();
      for (String field : entryDiffList) {
        Object o = preEntryItem.get(field);
        if (o != null){
          if( o instanceof  DynamicObject){
            preEntryItemKey.append(((DynamicObject) o).getLong("id"));
          } else {
           preEntryItemKey.append(o.toString());
          }
        }
      }
      // Sub-entry values are appended straight onto the row signature, in the same way the current
      // rows were built.
      DynamicObjectCollection productSubEntry = preEntryItem.getDynamicObjectCollection(this.getSubEntryEntityKey());
      for (DynamicObject subEntry : productSubEntry) {
        Set<String> subEntryDiffList = this.getSubEntryDiffList();
        for (String diffKey : subEntryDiffList) {
          Object o = subEntry.get(diffKey);
          if (o != null) {
            if (o instanceof DynamicObject) {
              preEntryItemKey.append(((DynamicObject) o).getLong("id"));
            } else {
              preEntryItemKey.append(o.toString());
            }
          }
        }
      }
      if (currentEntryKey.contains(preEntryItemKey.toString())){
        iterator.remove();
      } else {
        modifyFlag = true;
      }
    }
    // Returns the history object with effectstatus "0" when some history row had no match. Null
    // means every history row matched.
    if(modifyFlag){
      previousDy.set("effectstatus", "0");
      return previousDy;
    }
    return null;
  }

  /**
   * Header fields to compare. An empty set makes checkHeader compare every entity property.
   */
  protected abstract Set<String> getHeaderDiffList();

  /**
   * Entry fields for row signatures. An empty set falls back to all properties of the entry
   * entity.
   */
  protected abstract Set<String> getEntryDiffList();

  protected abstract String getEntryEntityKey();

  protected abstract String getSubEntryEntityKey();

  /**
   * The bill number field is left out of the header comparison and regenerated on the unaudit
   * copy.
   */
  protected abstract String getBillNoKey();

  /**
   * The org reference field. Its object must carry an "id".
   */
  protected abstract String getOrgKey();

  /**
   * Sub-entry fields for row signatures. This set has no fallback when empty.
   */
  protected abstract Set<String> getSubEntryDiffList();

  /**
   * Reads the cost parameter rows for the given orgs and app numbers on the settings tab. Each row
   * yields one key per entity listed in effectcontrol.
   */
  private List<String> getStartEfStr(Set<Long> orgIdSet, Set<String> appNumSet) {
    List<String> resultList = Lists.newArrayListWithExpectedSize(128);
    QFilter acctOrgFilter = new QFilter("actorg", "in", orgIdSet);
    acctOrgFilter.and("tab", "=", "settingtabpage");
    acctOrgFilter.and("appnum", "in", appNumSet);
    DynamicObjectCollection efEntityArray =
        QueryServiceHelper.query(
            "cad_sysparam", "id,actorg,effectcontrol,appnum", new QFilter[] {acctOrgFilter});
    for (DynamicObject dynamicObject : efEntityArray) {
      String orgId = dynamicObject.getString("actorg");
      String appNum = dynamicObject.getString("appnum");
      String effectControl = dynamicObject.getString("effectcontrol");
      // An empty effectcontrol enables no entity for that org and app number. Otherwise the
      // comma-separated entity ids are expanded, so "a,b" gives two keys.
      if (StringUtils.isNotEmpty(effectControl)) {
        String[] entityArray = effectControl.split(",");
        for (String entityId : entityArray) {
          String current = orgId.concat(entityId).concat(appNum);
          resultList.add(current);
        }
      }
    }
    return resultList;
  }

  protected abstract String getBillEntityId();

  /**
   * Extra field keys to load. These may be null or empty.
   */
  protected abstract Set<String> getAddFieldKeys();

  /**
   * Fields of the date control. A new set is returned on each call, and they are both loaded in
   * onPreparePropertys and selected in efAudit.
   */
  private Set<String> getEffectProps(){
    return Sets.newHashSet("effectdate", "expdate", "sourceid", "appnum", "effectstatus", "creator", "createtime");
  }

}
