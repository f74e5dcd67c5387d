/*
 * Declares operations named for sign-up, login, profile changes, messages, favorites, photos, call
 * settings, alarms and listener and service control. No method has a body, so an implementing
 * class must supply every one. The interface itself sets no shared state and no required order of
 * calls. Results come back as int, boolean, String or String[] values, while the void methods hand
 * nothing back through the call itself.
 */
package com.talrivan.interfaces;

import android.graphics.Bitmap;

public interface IAppManager
{

	public abstract String authenticateUser(String username, String password);

	public abstract int addNewFriendRequest(String newfriendid);

	/**
	 * Returns void, as do getPhotoGalleryList, getEmailList, getSpotlightList and the one-argument
	 * getMemberList, so none of these calls returns its result directly to the caller.
	 */
	public abstract void getFavoritesList(String favtype, boolean refresh);

	public abstract int addFavoritesRequest(String favtype, String favfriendid);

	public abstract int deleteFavorites(String favtype, String favfriendid);

	public abstract int isFavorites(String favfriendid);

	public abstract int getNoOfPhotos(String userid, boolean currentPasswordDoathenticate, boolean aRePhotosPublic);

	public abstract void getPhotoGalleryList(boolean refresh);

	public abstract int updMsgToRead(String id);

	public abstract int updateEmailToRead(String subid, int keyindex);

	public abstract boolean deleteEmail(String id, String fromwhere);

	public abstract int composeEmail(String address, String subject, String msg, String attachfilename, int attachfileprofile, String attachfilevideoguid, String attachfilevideopersonguid);

	public abstract boolean isEmailOverScheduled();

	public abstract String getMeditationList();

	public abstract void waitTimer();

	public abstract int allowCall(String p_USER_SYS_CODE);

	public abstract String[] getCallCredit();

	public abstract int saveCallCredit(int p_CL_ID, String p_YEAR_MONTH, String p_NOTE, String p_CURR, String p_NOTIFY);

	public abstract int updateCallCredit();

	/**
	 * Takes thirteen parameters in a fixed order. The birth day, month and year are ints,
	 * newsletter is a boolean and all the others are Strings.
	 */
	public abstract String signUpUser(String username, String password, String email, String sex,
                                      int birthDay, int birthMonth, int birthYear, String country, String mobilenumber,
                                      boolean newsletter, String keycode, String invitecode, String countrycode);

	/**
	 * Callers must keep the declared order exactly, because two adjacent String arguments passed
	 * in swapped order would still compile.
	 */
	public abstract boolean updateProfile(String nickname, String name,boolean show, String lastname, String email,
                                          boolean publiccontact, String sex, int age, String dateOfBirth, String country,
                                          String state, String city, String zipcode, String telCountryCodeCountryName,
                                          String mobile, String fax, String website, String zoom, String restriction, String zz66,
                                          String safeguard, String countrycode, String aboutme, String interests);

	public abstract int updateUserPassword(String touserid,String NEW_PASSWORD, String photobadpwd);

	public abstract String[] getCallRestriction();

	public abstract boolean saveCallRestriction(boolean filterDefault, String usersystempeopledata, boolean allowDefault,
                                                String allowcountrycodedemoitemdata, boolean ledEnabled, boolean flashMessageNotification,
                                                boolean messageCounterOnMessageNotification, boolean silentNotifications);

	public abstract boolean saveChangeRequest(String type, String value);

	public abstract void updateUserSyscodeImei(String autosyscode, String imei, String userpassword,
                                               String password2, String password3, String password);

	public abstract String socialLogin(String socialMedia, String email, String userid, String pResourceId);

	public abstract boolean regSIPAfterInstallPlugin();

    public abstract boolean sharePhoto(String filetype, String filename, Bitmap bitmap);

	public abstract void messageReceived(String messageid);

	public abstract int checkAge(int adult1, int adult2, int adult3);

	public abstract int checkPhotoExist();

	public abstract int checkUserfaceExist();

	public abstract int checkNoUnreadMessage(String userid);

	public abstract int getUserSysCode(String userid);

	public abstract void getSpotlightList();

	public abstract String getLastRawFriendList();

	public abstract boolean delPhotoGallery(String userid);

	public abstract boolean delUserFriend(String userid);

	public abstract boolean blockUserFriend(String userid, int type);

	public abstract String forgetPassword(String lastname);

	public abstract boolean delPhoto(String id, String use, int type, boolean isVideoRecordedByPerson);

	public abstract boolean updateOnlineStatus(String value, int value_int, String status, Bitmap status_message);

	/**
	 * Overloaded with the one-argument getMemberList below. Java selects between them by argument
	 * count, and this form returns a String while the other returns void.
	 */
	public abstract String getMemberList(String onlineonly,String maritalstatus, String racerequired, String sex, String keyword,
                                         String dateofbirth, String[] countries, boolean refresh);

	public abstract void getMemberList(String memberid);

	public abstract boolean isMemberBlocked(String userId);

	public abstract String getFriendList(boolean reset, int encodestatus, String filter,
                                         String release);

	public abstract String getProfileList(String type, String errorcode, boolean sender);

	public abstract void getEmailList(String id, boolean inbox);

	public abstract boolean blockMember(String id, boolean value);

	public abstract String[] getInappProduct();

	public abstract boolean sendMessage(String message, String appname, String destjid, boolean recsend,
                                        String audioDuration, boolean logout);

	public abstract boolean showLocation(boolean show);

	public abstract boolean sendFriendsReqsResponse(String friendname, String response);

    public abstract boolean report(String memberid, String reason);

	public abstract boolean isGPSTimeoutOverPeriodLimit();

	public abstract void hibernate(String smtpport, String smtphost);

    /**
     * Setter paired with isUserAuthenticated; the interface does not specify how the flag is
     * stored.
     */
    public abstract void setUserAuthenticated(boolean val);

	public abstract boolean isUserAuthenticated();

	/**
	 * Written without the public abstract modifiers, yet as an interface method it is implicitly
	 * public and abstract, like the explicitly marked ones; the same holds for every other method
	 * here declared this way.
	 */
	public void startListener();

	public void stopListener();

	public void resumeListener();

	public boolean isTimerSocketTimeoutOverPeriodLimit();

	public void startService();

	public void stopService();

	public void notifyTimer();

	public abstract void saveMeditationSession();

	public abstract String[] meetme(int offset, int limit, boolean refresh);

	public abstract boolean isTyping(String userId);

	public abstract String interested(String userId);

	public void getPaypalKey();

	public abstract boolean saveInterest(String p_current, boolean p_interestleft);

	public abstract boolean saveNeedABreak(boolean p_current, boolean p_currentS,
                                           boolean p_mySettings, boolean p_currentSettings, boolean p_specialtime,
                                           boolean p_telltime, String p_timerregistration);

	public boolean saveLocation(String location, double location_latitude, double location_longitude,
                                String location_postcode, String location_suburb);

	public abstract void parseFriendInfo(String friendInfo);

	public boolean isTimerPeriodOverPeriod();

	public abstract void playSoundOnBackground();

	public void startAlarm();

	public void stopAlarm();

	public void startAlarmMeditation();

	public void stopAlarmMeditation();

}
