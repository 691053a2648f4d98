/*
 * Checks saved communication addresses: the administrative division must be filled in deeply
 * enough, and any phone or email given must be well formed. validate loads all referenced
 * divisions in one query into a map keyed by id. It then checks each entity against its division's
 * level, country and full name. The phone and email checks run only when the division is found.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ValidateMatchUtil;

/**
 * 通讯地址-保存校验器
 */
public class PmmAddressSaveValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		set.add("address");
		set.add("phone");
		set.add("email");
		set.add("default");
		set.add("number");
		set.add("name");
		return set;
	}

	@Override
	public void validate() {
		Set<Long> admindivisionIdSet = new HashSet<>(this.dataEntities.length);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject addressDyn = dataEntity.getDataEntity();
			admindivisionIdSet.add(addressDyn.getLong("address"));
		}
		// One query covers all divisions in the batch; the level, full name and country fields
		// drive the depth rule below.
		DynamicObjectCollection admindivisionDyns = QueryServiceHelper.query(
				"bd_admindivision",
				"id,fullname,level,country.number,country.twocountrycode",
				new QFilter[] { new QFilter("id", "in", admindivisionIdSet
						.toArray(new Object[0])) });
		Map<Object, DynamicObject> admindivisionDynMap = new HashMap<>();
		for (DynamicObject admindivisionDyn : admindivisionDyns) {
			admindivisionDynMap.put(admindivisionDyn.get("id"), admindivisionDyn);
		}
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject addressDyn = dataEntity.getDataEntity();
			admindivisionIdSet.add(addressDyn.getLong("address"));
			DynamicObject admindivisionDyn = admindivisionDynMap.get(addressDyn.getLong("address"));
			// An unknown or empty division gets the same incomplete-region message as a
			// too-shallow one and skips the phone and email checks.
			if (admindivisionDyn == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
			} else {
				int level = admindivisionDyn.getInt("level");
				String fullName = admindivisionDyn.getString("fullname");
				// For country number 001 or two-letter code CN, a division below level 3 passes
				// only when its full name names a municipality and it is at least level 2. For
				// example, level 2 under a municipality passes, level 2 elsewhere fails, and level
				// 1 fails either way. Other countries need only level 1.
				if (level < 3 && ("001".equals(admindivisionDyn.getString("country.number"))
						|| "CN".equals(admindivisionDyn.getString("country.twocountrycode")))) {
					if (isMunicipality(fullName)) {// 直辖市
						if (level < 2) {// 省
							addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
						}
					} else {
						addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
					}
				} else {
					if (level < 1) {// 国家
						addErrorMessage(dataEntity, ResManager.loadKDString("'省市区'请填写完整。", "PmmAddressSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
					}
				}
				String phone = addressDyn.getString("phone");
				// A non-empty phone is refused only when it matches neither the telephone check
				// nor the mobile number check.
				if (StringUtils.isNotEmpty(phone) && !ValidateMatchUtil.isTel(phone) && !StringUtils.isPhoneNumberValid(phone)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("填写的联系方式有误，请重新填写您的手机号码或固定电话。", "PmmAddressSaveValidator_1", "scm-pmm-opplugin", new Object[0]));
				}

				String email = addressDyn.getString("email");
				if (StringUtils.isNotEmpty(email) && !ValidateMatchUtil.isEmail(email)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("邮箱格式不对。", "PmmAddressSaveValidator_2", "scm-pmm-opplugin", new Object[0]));
				}
			}
		}
	}
	
	/**
	 * 判断是否是直辖市
	 */
	private boolean isMunicipality(String addressName) {
		// Matches when the name contains any of the four listed city names anywhere in it; null
		// never matches.
		if (addressName == null) {
			return false;
		}
		String regex = ".*(重庆|北京|上海|天津).*";
		return addressName.matches(regex);
	}

}
