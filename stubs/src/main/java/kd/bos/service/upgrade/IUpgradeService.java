// Stand-in for the business platform: an upgrade service, called before the upgrade's SQL file runs on a database route.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbRouteKey, String sqlFileName);
}
