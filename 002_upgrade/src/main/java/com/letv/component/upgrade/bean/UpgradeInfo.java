package com.letv.component.upgrade.bean;

import com.letv.component.core.http.bean.LetvBaseBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plain data bean for one upgrade check result, including related-app upgrade entries; int flags
 * default to 0 when never set, which reads as "no", "not prompt" or "not silent" for the 0/1
 * flags.
 */
public class UpgradeInfo implements LetvBaseBean {
    private static final long serialVersionUID = -881155820859279568L;
    /**
     * UPGRADE_PROMPT_ALWAYS and UPGRADE_PROMPT_NOT_ALWAYS are the values for promptAlways;
     * UPGRADE_PROMPT and UPGRADE_YES share the value 1 with them, so only the field a value is
     * compared against tells these flags apart.
     */
    public static final int UPGRADE_PROMPT_ALWAYS = 1;
    public static final int UPGRADE_PROMPT_NOT_ALWAYS = 0;
    /**
     * Upgrade type values for uptype; note force is 1 and not-force is 2, so a zero left by an
     * unset field matches neither.
     */
    public static final int UPTYPE_FORCE = 1;// 表示强制升级
    public static final int UPTYPE_NOT_FORCE = 2;// 不强制升级
    public static final int UPGRADE_PROMPT = 1;
    /**
     * 存在升级
     */
    public static final int UPGRADE_YES = 1;
    public static final int UPGRADE_NO = 0;
    /**
     * 可以继续升级,不再提醒
     */
    public static final int SILENT_DOWNLOAD = 1;
    public static final int UN_SILENT_DOWNLOAD = 0;
    /**
     * 可以继续升级,不再提醒,下载完成后自动安装
     */
    public static final int SILENT_INSTALL = 1;
    public static final int UN_SILENT_INSTALL = 0;

    /**
     * 本应用存在关联应用，关联应用升级信息
     */
    public RelatedAppUpgradeInfo relatedAppUpgradeInfo;

    /**
     * Created eagerly, so a freshly built bean never returns null here; a caller can still replace
     * needUpgradeList with null through its setter.
     */
    public HashMap<String, RelatedAppUpgradeInfo> relatedAppMaps = new HashMap<String, RelatedAppUpgradeInfo>();

    /**
     * The setter stores the caller's list itself, not a copy, so later changes by either side are
     * seen by both.
     */
    public ArrayList<RelatedAppUpgradeInfo> needUpgradeList = new ArrayList<RelatedAppUpgradeInfo>();

    private String version = null;
    private String pkgname = null;

    private String title = null;

    private String desc = null;
    private int uptype;

    private String upurl = null;
    /**
     * Compare against UPGRADE_YES / UPGRADE_NO.
     */
    private int upgrade;// 0表示不提示，1表示提示
    private int enable;// 0表示干掉自身,下次也不进提示升级
    /**
     * Compare against SILENT_DOWNLOAD / UN_SILENT_DOWNLOAD.
     */
    private int isSilentDownload;
    private int isSilentInstall;// 0表示可以继续升级,套件已下载更新好,下次问是否安装
    private String relatedInfoString;// 关联升级说明
    private int relatedcheck;

    /**
     * @return the relatedcheck
     */
    public int getRelatedcheck() {
        return relatedcheck;
    }

    /**
     * @param relatedcheck
     *         the relatedcheck to set
     */
    public void setRelatedcheck(int relatedcheck) {
        this.relatedcheck = relatedcheck;
    }

    /**
     * @return the relatedInfoString
     */
    public String getRelatedInfoString() {
        return relatedInfoString;
    }

    /**
     * @param relatedInfoString
     *         the relatedInfoString to set
     */
    public void setRelatedInfoString(String relatedInfoString) {
        this.relatedInfoString = relatedInfoString;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version
     *         the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the pkgname
     */
    public String getPkgname() {
        return pkgname;
    }

    /**
     * @param pkgname
     *         the pkgname to set
     */
    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc
     *         the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the upurl
     */
    public String getUpurl() {
        return upurl;
    }

    /**
     * @param upurl
     *         the upurl to set
     */
    public void setUpurl(String upurl) {
        this.upurl = upurl;
    }

    /**
     * @return the upgrade
     */
    public int getUpgrade() {
        return upgrade;
    }

    /**
     * @param upgrade
     *         the upgrade to set
     */
    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }

    /**
     * @return the enable
     */
    public int getEnable() {
        return enable;
    }

    /**
     * @param enable
     *         the enable to set
     */
    public void setEnable(int enable) {
        this.enable = enable;
    }

    // 版本名称
    private String verName;
    // 升级弹窗是否提醒
    private int isPrompt;

    // 安装包大小
    private long apkFileSize;

    /**
     * Size of the installer package; 0 when never set.
     */
    public long getApkFileSize() {
        return apkFileSize;
    }

    public void setApkFileSize(long apkFileSize) {
        this.apkFileSize = apkFileSize;
    }

    private String appName = null;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @return the isSilentDownload
     */
    public int getIsSilentDownload() {
        return isSilentDownload;
    }

    /**
     * @param isSilentDownload
     *         the isSilentDownload to set
     */
    public void setIsSilentDownload(int isSilentDownload) {
        this.isSilentDownload = isSilentDownload;
    }

    public int getIsSilentInstall() {
        return isSilentInstall;
    }

    /**
     * 始终不使用智能安装，传入值被忽略
     *
     * @param isSilentInstall
     */
    public void setIsSilentInstall(int isSilentInstall) {
        this.isSilentInstall = isSilentInstall;
        // The incoming value is overwritten on purpose, so this field is always UN_SILENT_INSTALL
        // after any call; the first assignment has no lasting effect and SILENT_INSTALL can never
        // be stored through this setter.
        this.isSilentInstall = UN_SILENT_INSTALL;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *         the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the uptype
     */
    public int getUptype() {
        return uptype;
    }

    public RelatedAppUpgradeInfo getRelatedAppUpgradeInfo() {
        return relatedAppUpgradeInfo;
    }

    public void setRelatedAppUpgradeInfo(RelatedAppUpgradeInfo appUpgradeInfo) {
        this.relatedAppUpgradeInfo = appUpgradeInfo;
    }

    /**
     * @param uptype
     *         the uptype to set
     */
    public void setUptype(int uptype) {
        this.uptype = uptype;
    }

    public ArrayList<RelatedAppUpgradeInfo> getNeedUpgradeList() {
        return needUpgradeList;
    }

    public void setNeedUpgradeList(
            ArrayList<RelatedAppUpgradeInfo> needUpgradeList) {
        this.needUpgradeList = needUpgradeList;
    }

    public String getSilentNotice() {
        return silentNotice;
    }

    public void setSilentNotice(String silentNotice) {
        this.silentNotice = silentNotice;
    }

    /**
     * 静默下载升级，需要弹窗提示该文案
     */
    private String silentNotice;

    /**
     * @return the verName
     */
    public String getVerName() {
        return verName;
    }

    /**
     * @param verName
     *         the verName to set
     */
    public void setVerName(String verName) {
        this.verName = verName;
    }

    /**
     * @return the isPrompt
     */
    public int getIsPrompt() {
        return isPrompt;
    }

    /**
     * @param isPrompt
     *         the isPrompt to set
     */
    public void setIsPrompt(int isPrompt) {
        this.isPrompt = isPrompt;
    }

    /**
     * Expected checksum of the downloaded file; null when never set.
     */
    public String getFileMd5() {

        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    private String fileMd5;

    /**
     * Compare against UPGRADE_PROMPT_ALWAYS / UPGRADE_PROMPT_NOT_ALWAYS.
     */
    private int promptAlways;
    private int promptInterval;

    public int getPromptAlways() {
        return promptAlways;
    }

    public void setPromptAlways(int promptAlways) {
        this.promptAlways = promptAlways;
    }

    public int getPromptInterval() {
        return promptInterval;
    }

    public void setPromptInterval(int promptInterval) {
        this.promptInterval = promptInterval;
    }
}
