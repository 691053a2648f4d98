/*
 * Checks e-commerce platform admission records on save and, along the way, encrypts plain-text
 * passwords in their entry rows. The checks run in a fixed order and the labeled continue stops at
 * the first failure for each record, so a record gets at most one message. The order is: the JD
 * invoice fields, a non-empty entry, and then, except for Suning and XFS, the per-row organization
 * and duplicate accounts. Last come blank passwords and accounts, together with encryption.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.MalOrderUtil;

/**
 * Description 电商平台准入保存校验
 *
 */
public class PmmEcadmitSaveValidator extends AbstractValidator {

	private static Log log = LogFactory.getLog(PmmEcadmitSaveValidator.class);

	private static final String ENTRY_ENTITY = "entryentity";
	private static final String PLATFORM = "platform";
	private static final String ENTRY_MALLACCOUNT = "mallaccount";
	private static final String ENTRY_MALL_MA = "mallpwd";
	private static final String ENTRY_COMPANYORG = "companyorg";

	@Override
	public void validate() {
		admissions: for (ExtendedDataEntity entity : getDataEntities()) {
			DynamicObject inputData = entity.getDataEntity();
			String platform = inputData.getString(PLATFORM);
			// The JD fields are required only when MalOrderUtil.getDefaultMalVersion() returns
			// true.
			if (MalOrderUtil.getDefaultMalVersion() && platform.equals(EcPlatformEnum.ECPLATFORM_JD.getVal())) {
				String invoiceOrgCode = inputData.getString("invoiceorgcode");
				String email = inputData.getString("emalemail");
				if (StringUtils.isEmpty(invoiceOrgCode)) {
					addErrorMessage(entity,
							ResManager.loadKDString("（京东）开票机构码不能为空", "PmmEcadmitSaveValidator_0", "scm-pmm-opplugin"));
					continue admissions;
				}
				if (StringUtils.isEmpty(email)) {
					addErrorMessage(entity,
							ResManager.loadKDString("（京东）指定电商邮箱不能为空", "PmmEcadmitSaveValidator_1", "scm-pmm-opplugin"));
					continue admissions;
				}
			}
			if (CollectionUtils.isEmpty(inputData.getDynamicObjectCollection(ENTRY_ENTITY))) {
				addErrorMessage(entity,
						ResManager.loadKDString("分录行授权组织不能为空", "PmmEcadmitSaveValidator_2", "scm-pmm-opplugin"));
				continue admissions;
			}
			// 苏宁、XFS平台不校验分录账号和密码
			if (Stream
					.of(new String[] { EcPlatformEnum.ECPLATFORM_SUNING.getVal(), EcPlatformEnum.ECPLATFORM_XFS.getVal() })
					.anyMatch(source -> StringUtils.equals(source, platform))) {
				continue admissions;
			}
			Map<String, Integer> entryMap = new HashMap<>(1024);
			DynamicObjectCollection entryEntity = inputData.getDynamicObjectCollection(ENTRY_ENTITY);
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				// An id of null or 0 both count as missing. The message gives the 1-based row
				// position.
				Long org = (Long) entry.get("companyorg_id");
				if (null == org || org == 0) {
					addErrorMessage(entity, String.format(
							ResManager.loadKDString("分录%1$s行授权组织不能为空", "PmmEcadmitSaveValidator_3", "scm-pmm-opplugin"),
							(i + 1)));
					continue admissions;
				}
				// entryMap maps each account to the seq of the row that first used it. The message
				// shows that seq and the current position: rows 1 and 3 with the same account give
				// "1" and "3". Because this runs before the blank-account check, two rows sharing
				// an empty account are reported here as duplicates.
				if (null != entryMap.get(entry.getString(ENTRY_MALLACCOUNT))) {
					addErrorMessage(entity, String.format(
							ResManager.loadKDString("分录%1$s行的账号和分录%2$s行的账号是相同的", "PmmEcadmitSaveValidator_4",
									"scm-pmm-opplugin"),
							entryMap.get(entry.getString(ENTRY_MALLACCOUNT)), (i + 1)));
					continue admissions;
				}
				entryMap.put(entry.getString(ENTRY_MALLACCOUNT), entry.getInt("seq"));
			}
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				String pw = entry.getString(ENTRY_MALL_MA);
				String mallaccount = entry.getString(ENTRY_MALLACCOUNT);
				// ZKH admissions may leave the password blank; every other platform needs one.
				if (!EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform) && StringUtils.isBlank(pw)) {
					addErrorMessage(entity,
							ResManager.loadKDString("密码不能为空", "PmmEcadmitSaveValidator_5", "scm-pmm-opplugin"));
					continue admissions;
				}
				if (StringUtils.isBlank(mallaccount)) {
					addErrorMessage(entity,
							ResManager.loadKDString("平台账号不能为空", "PmmEcadmitSaveValidator_6", "scm-pmm-opplugin"));
					continue admissions;
				}
				String encryption = "";
				// 能解密说明已加密；解密失败则视为明文，加密后回写
				try {
					AESUtil.decryptToStringNew(pw);
				} catch (Exception e) {
					try {
						encryption = AESUtil.encryptToStringNew(pw);
						// This changes the entry object itself, so the record continues through
						// the save holding the encrypted value.
						entry.set(ENTRY_MALL_MA, encryption);
					} catch (Exception ex) {
						log.info("$$$$$$" + e.getMessage());
						// An encryption failure throws instead of adding a message, which ends the
						// loop for every remaining record, not just this one.
						throw new KDException(new ErrorCode("errorargs",
								ResManager.loadKDString("密码加密异常", "PmmEcadmitSaveValidator_7", "scm-pmm-opplugin")),
								new Object[] { ex.getMessage() });
					}
				}
			}
		}
	}
}
