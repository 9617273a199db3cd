/*
 * Serves restore-side lookups by reading clouds, devices, users, salt keys, backup policy mappings
 * and per-user authorization tokens through injected DAOs. Some records are turned into this
 * package's own types: sync files and their chunks are copied property by property, and token
 * records become a PciAuthorizationTokenElement. Sync statistics are kept twice, as a running
 * total per cloud and as a daily record keyed by local midnight, and each call adds its amounts to
 * both. The DAOs are set through setters, and utilDao and fileDao are also field-autowired.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserBackupPolicyMappingDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.RestoreUtilService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RestoreUtilServiceImpl implements RestoreUtilService {

  /**
   * A single static logger is shared by every instance of the service.
   */
  private static Logger logger = LoggerFactory.getLogger(RestoreUtilServiceImpl.class);

  private CloudDao cloudDao;
  private DeviceDao deviceDao;
  /**
   * Also has a setter, so it can be set either by field injection or by the setter below.
   */
  @Autowired
  private UtilDao utilDao;
  private FileRevisionDao fileRevisionDao;
  @Autowired
  private FileDao fileDao;
  private UserDao userDao;
  private PciAuthorizationTokensDao pciAuthorizationTokensDao;
  private UserBackupPolicyMappingDao userBackupPolicyMappingDao;
  private ExternalStorageBackupFileDao externalStorageBackupFileDao;

  /**
   * @param cloudDao the cloudDao to set
   */
  public void setCloudDao(CloudDao cloudDao) {
    this.cloudDao = cloudDao;
  }

  /**
   * @param deviceDao the deviceDao to set
   */
  public void setDeviceDao(DeviceDao deviceDao) {
    this.deviceDao = deviceDao;
  }

  /**
   * @param utilDao the utilDao to set
   */
  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  /**
   * @param fileRevisionDao the fileRevisionDao to set
   */
  public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
    this.fileRevisionDao = fileRevisionDao;
  }

  /**
   * @param fileDao the fileDao to set
   */
  public void setFileDao(FileDao fileDao) {
    this.fileDao = fileDao;
  }

  /**
   * @param userDao the userDao to set
   */
  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  /**
   * @param pciAuthorizationTokensDao the pciAuthorizationTokensDao to set
   */
  public void setPciAuthorizationTokensDao(
      PciAuthorizationTokensDao pciAuthorizationTokensDao) {
    this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
  }

  /**
   * @param userBackupPolicyMappingDao the userBackupPolicyMappingDao to set
   */
  public void setUserBackupPolicyMappingDao(
      UserBackupPolicyMappingDao userBackupPolicyMappingDao) {
    this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
  }

  /**
   * @param externalStorageBackupFileDao the externalStorageBackupFileDao to set
   */
  public void setExternalStorageBackupFileDao(
      ExternalStorageBackupFileDao externalStorageBackupFileDao) {
    this.externalStorageBackupFileDao = externalStorageBackupFileDao;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pg.service.RestoreUtilService#getCloud(int)
   */
  @Override
  public Cloud getCloud(int cloudId) {
    logger.debug("%%%%%%%%%%%%%%%%%%%%INSIDE service getCloud %%%%%%%%%%%%%%%%%%%%%%%");
    // Loads the full cloud list and scans it in memory rather than asking the DAO for one id, so
    // the cost grows with the number of clouds.
    List<Cloud> clouds = cloudDao.getAllClouds();
    logger.debug("%%%%%%%%%%%%%%%%%%%%INSIDE service after getAllClouds %%%%%%%%%%%%%%%%%%%%%%%");
    Cloud cloud = null;
    // Stops at the first match, so if two clouds share an id the earlier one in the list wins. If
    // none match, null is returned.
    for (Cloud cloudVal : clouds) {
      if (cloudVal.getCloudId() == cloudId) {
        cloud = cloudVal;
        break;
      }
    }
    return cloud;
  }

  /**
   * @see com.pg.service.RestoreUtilService#getUserNameFromDevice(int, java.lang.String)
   */
  @Override
  public String getUserNameFromDevice(int cloudId, String deviceUUID) {
    Device device = getDeviceForUUID(cloudId, deviceUUID);
    // Falls back to an empty name when no device is found for the UUID, so callers get "" rather
    // than null.
    String userName = "";
    if (null != device) {

      userName = device.getUser().getUserName();
    }

    return userName;
  }

  /**
   * @see com.pg.service.RestoreUtilService#getDeviceForUUID(int, java.lang.String)
   */
  @Override
  public Device getDeviceForUUID(int cloudId, String deviceUUID) {

    return deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
  }

  /**
   * @see com.pg.service.RestoreUtilService#getEncryptionKey(int, java.lang.String)
   */
  @Override
  public String getEncryptionKey(int cloudId, String productType) {
    EncryptionKey encryptionKey = utilDao.getEncryptionKey(cloudId, productType);
    // Returns the salt key of the stored record, or "" when the DAO finds no key for this cloud
    // and product type.
    String encryptionKeyVal = "";
    if (null != encryptionKey) {
      encryptionKeyVal = encryptionKey.getSaltKey();
    }
    return encryptionKeyVal;
  }

  /**
   * @see com.pg.service.RestoreUtilService#saveSyncOverview(int, long, long, long, long)
   */
  @Override
  public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded,
      long filesShared, long filesDownloaded) {
    // A missing total is started from this call's amounts, and an existing one has each amount
    // added to it. For example, a stored 10 files shared plus filesShared 3 is saved as 13.
    SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
    if (null == syncOverview) {
      syncOverview = new SyncOverView();
      syncOverview.setTotalFilesShared(filesShared);
      syncOverview.setTotalFilesDownloaded(filesDownloaded);
      syncOverview.setTotalSizeUploaded(totalSizeUploaded);
      syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
    } else {
      syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
      syncOverview.setTotalFilesDownloaded(
          syncOverview.getTotalFilesDownloaded() + filesDownloaded);
      syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
      syncOverview
          .setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
    }
    // The running total is saved before the daily record is read, so the two are written in
    // separate DAO calls.
    fileRevisionDao.saveSyncOverview(cloudId, syncOverview);

    // save the DailySyncOverview
    long currentTimeMillis = System.currentTimeMillis();
    // Truncating to local midnight makes every call on the same calendar day read and update the
    // same daily record. For example, a call at 14:35 and one at 09:10 on the same date both map
    // to that day's 00:00.
    currentTimeMillis = getStartofDay(currentTimeMillis);
    DailySyncOverView dailySyncOverview =
        fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);

    if (null == dailySyncOverview) {
      dailySyncOverview = new DailySyncOverView();
      dailySyncOverview.setTotalFilesShared(filesShared);
      dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
      dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
      dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
      // currentTimeMillis is already midnight here, so truncating it again returns the same value.
      // The stored date therefore matches the key used for the lookup.
      dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
    } else {
      dailySyncOverview.setTotalFilesShared(dailySyncOverview.getTotalFilesShared() + filesShared);
      dailySyncOverview.setTotalFilesDownloaded(
          dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
      dailySyncOverview
          .setTotalSizeUploaded(dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
      dailySyncOverview.setTotalSizeDownloaded(
          dailySyncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
      // Rewrites the date with the same midnight value the record was fetched by.
      dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
    }
    fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
  }

  /**
   * Uses Calendar.getInstance(), so midnight is taken in the JVM's default time zone and locale.
   * For example, 14:35:20.123 becomes 00:00:00.000 of the same local date.
   */
  private static long getStartofDay(long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * @see com.pg.service.RestoreUtilService#getFileFromPG(java.lang.String, java.lang.String, boolean)
   */
  @Override
  public FileInfo getFileFromPG(String cloudName, String id, boolean sync) {
    return fileDao.getFileFromPG("",cloudName, id, sync);
  }

  /**
   * @see com.pg.service.RestoreUtilService#getUserInfoByName(int, java.lang.String)
   */
  @Override
  public User getUserInfoByName(int cloudId, String userName) {
    return userDao.getUserInfoByName(cloudId, "", userName);
  }

  /**
   * @see com.pg.service.RestoreUtilService#getPCITokenElement(int, org.bson.types.ObjectId)
   */
  @Override
  public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId) {

    // Returns null when the user has no token record, so the caller can tell "no tokens" apart
    // from an element with empty fields.
    PciAuthorizationTokens pciAuthorizationTokens =
        pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(cloudId, "", userId);
    if (null == pciAuthorizationTokens) {
      return null;
    }
    return getTokenElement(cloudId, pciAuthorizationTokens);
  }

  /**
   * @see com.pg.service.RestoreUtilService#getUserBackupPolicyMapping(int, java.lang.String)
   */
  @Override
  public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
    return userBackupPolicyMappingDao.getUserBackupPolicyMapping(cloudId, userName);
  }

  /**
   * @see com.pg.service.RestoreUtilService#getSyncFile(int, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
    // Converts the external-storage record into com.pg.domain.BackupFile, returning null when no
    // file matches.
    com.zallavia.pcbd.domain.BackupFile backupFile =
        externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, id);

    BackupFile backupFileObj = null;
    if (null != backupFile) {
      logger.debug(backupFile.getFileName() + "Backup File is not null>>>>>>>>>>>"
          + backupFile.getCloudStoragePath());
      backupFileObj = new BackupFile();
      // BeanUtils.copyProperties copies only properties whose names and types line up. The chunk
      // list and ids are therefore set by hand below.
      BeanUtils.copyProperties(backupFile, backupFileObj);

      List<ChunkFile> chunkFilesList = new ArrayList<>();
      // Each chunk is rebuilt as this package's ChunkFile because the two list element types
      // differ, and a property copy of the list would not convert them.
      for (com.zallavia.pcbd.domain.ChunkFile chunkFile : backupFile.getChunkFiles()) {
        ChunkFile chunkFileCopy = new ChunkFile();
        BeanUtils.copyProperties(chunkFile, chunkFileCopy);
        // fileName and id are set explicitly after the property copy, so they are present in the
        // copy whether or not the bean copy carried them over.
        chunkFileCopy.setFileName(chunkFile.getFileName());
        chunkFileCopy.setId(chunkFile.getId());
        chunkFilesList.add(chunkFileCopy);
      }
      backupFileObj.setChunkFiles(chunkFilesList);
      // id receives the string form of the source id, while backupId keeps the source id value
      // itself.
      backupFileObj.setId(backupFile.getId().toString());
      backupFileObj.setBackupId(backupFile.getId());
    }
    return backupFileObj;
  }

  /**
   * Builds a transport element from a token record. The storage type is reduced to its name, and
   * the user name is looked up from the record's userId.
   */
  private PciAuthorizationTokenElement getTokenElement(int cloudId,
      PciAuthorizationTokens pciAuthorizationTokens) {
    PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
    // A null record yields an empty element rather than null.
    if (pciAuthorizationTokens == null) {
      return tokenElement;
    }
    tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
    tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
    tokenElement.setClientId(pciAuthorizationTokens.getClientId());
    tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
    tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
    tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
    tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
    tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
    tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
    tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
    tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());

    // The user is looked up by the string form of userId. If no user is found, userName stays
    // unset on the element.
    User user = userDao.getUserInfo(cloudId, "", pciAuthorizationTokens.getUserId().toString());
    if (null != user) {
      tokenElement.setUserName(user.getUserName());
    }

    return tokenElement;
  }

  @Override
  public FileInfo getBackupFileInfo(String cloudName, String dedupifiedBackupId) {
    return fileDao.getBackupFileInfo(cloudName, "","", dedupifiedBackupId);
  }

  /**
   * @see com.pg.service.RestoreUtilService#updatePciAuthorizationToken(com.pg.element.PciAuthorizationTokenElement, java.lang.String)
   */
  @Override
  public void updatePciAuthorizationToken(
      PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName) {
    // The cloud is resolved by the name carried in the element, and its id is then used to find
    // the user by name within that cloud.
    String cloudName = pciAuthorizationTokenElement.getCloudName();
    Cloud cloud = cloudDao.getCloudDetails(cloudName);
 
    // Needs the named cloud to exist, since its result is used without a null check. The same
    // applies to the user lookup below.
    int cloudId = cloud.getCloudId();
    User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
    ObjectId objectId = user.getUserId();
 
    // Only the access and refresh tokens are written, and every other field of the element is
    // ignored by this update.
    String accessToken = pciAuthorizationTokenElement.getAccessToken();
    String refreshToken = pciAuthorizationTokenElement.getRefreshToken();
    pciAuthorizationTokensDao.updatePciAuthorizationTokensForUserId(cloudId, cloudName, objectId, accessToken, refreshToken);
  }

}
