/*
 * String keys for pages, buttons, page-to-page moves and server requests. Each key is set to the
 * exact text of its own field name, so all values are distinct and a key read back as text points
 * straight to its constant. The values are compile-time constants that get inlined into the
 * classes using them, so changing one means recompiling those classes. Keys match only by exact,
 * case-sensitive text.
 */
package com.velnemex.taste.common;

public class UmengAction {
	
	/**
	 * Page keys; each value here ends in Page.
	 */
	public static final String MainPage = "MainPage";
	public static final String SelectCatePage = "SelectCatePage";
	public static final String SelectAreaPage = "SelectAreaPage";
	public static final String ShopListByStationPage = "ShopListByStationPage";
	public static final String SelectStationPage = "SelectStationPage";
	public static final String SearchConditionPage = "SearchConditionPage";
	
	
	/**
	 * ChangeCity has no Page suffix, unlike its neighbours; adding one would make it a different
	 * key.
	 */
	public static final String ChangeCity = "ChangeCity";
	public static final String SettingPage = "SettingPage";
	public static final String UserCommentPage = "UserCommentPage";
	/**
	 * Spelled ContractUsPage in both the name and the value; change both together so the value
	 * still equals the name.
	 */
	public static final String ContractUsPage = "ContractUsPage";
	
	
	
	public static final String ShopListByKeywordPage = "ShopListByKeywordPage";
	
	public static final String AlbumListPage = "AlbumListPage";
	public static final String AlbumDetailPage = "AlbumDetailPage";
	public static final String AlbumShopListPage = "AlbumShopListPage";
	public static final String MapModePage = "MapModePage";
	public static final String NearbyShopPage = "NearbyShopPage";
	public static final String RecentShopListPage = "RecentShopListPage";
	public static final String RecentAlbumListPage = "RecentAlbumListPage";
	
	public static final String SetCenterLocationPage = "SetCenterLocationPage";
	
	
	/**
	 * Keys in this group join two page names with the digit 2, as ShopList and ShopDetail in
	 * ShopList2ShopDetail.
	 */
	public static final String AlbumShopList2ShopDetail = "AlbumShopList2ShopDetail";
	public static final String ShopList2ShopDetail = "ShopList2ShopDetail";
	public static final String AlbumDetail2ShopDetail = "AlbumDetail2ShopDetail";
	public static final String FeaturedWB2ShopDetail = "FeaturedWB2ShopDetail";
	public static final String SubbranchList2ShopDetail = "SubbranchList2ShopDetail";
	
	/**
	 * Button keys ending in Btn sit mixed with page keys; the suffix, not the grouping, tells them
	 * apart.
	 */
	public static final String LogInSinaWBBtn = "LogInSinaWBBtn";
	public static final String WriteCommentPage = "WriteCommentPage";
	public static final String WriteCommentAddPhotoBtn = "WriteCommentAddPhotoBtn";
	public static final String SelectShopToCommentPage = "SelectShopToCommentPage";
	public static final String PersonalCenterPage = "PersonalCenterPage";
	
	
	
	/**
	 * ShopDetail2AlbumDetail follows the same joining with 2 as the group above, even though it
	 * sits among share and page keys.
	 */
	public static final String ShareToWeiBo = "ShareToWeiBo";
	public static final String ShareToWeChat = "ShareToWeChat";
	public static final String ShopAddressPage = "ShopAddressPage";
	public static final String ShopDetailPage = "ShopDetailPage";
	public static final String ShopDetail2AlbumDetail = "ShopDetail2AlbumDetail";
	
	public static final String SearchShopNameRetPage = "SearchShopNameRetPage";
	public static final String FeaturedWBPage = "FeaturedWBPage";
	public static final String FeaturedWBDetailPage = "FeaturedWBDetailPage";
	public static final String FeaturedWBSearchRetPage = "FeaturedWBSearchRetPage";
	public static final String BusinessWBPage = "BusinessWBPage";
	public static final String BusinessWB2SubbranchList = "BusinessWB2SubbranchList";
	public static final String MultiImgPage = "MultiImgPage";
	public static final String CompanyDetailPage = "CompanyDetailPage";
	public static final String RepostWeiBo = "RepostWeiBo";
	
	
	
	
	/**
	 * Three keys ending in ItemChange, one each for the related album, comment and business weibo
	 * items.
	 */
	public static final String RelatedAlbumItemChange = "RelatedAlbumItemChange";
	public static final String RelatedCommentItemChange = "RelatedCommentItemChange";
	public static final String RelatedBusinessWBItemChange = "RelatedBusinessWBItemChange";
	
	/**
	 * Keys with the SVR prefix follow the same rule that a value equals its name; SVRWBImgURL is
	 * the only one ending in URL.
	 */
	public static final String SVRGetShopDetailByID = "SVRGetShopDetailByID";
	public static final String SVRGetCompany = "SVRGetCompany";
	public static final String SVRSearchBusinessWB = "SVRSearchBusinessWB";
	public static final String SVRSearchFeatureWB = "SVRSearchFeatureWB";
	public static final String SVRSearchAlbum = "SVRSearchAlbum";
	public static final String SVRGetAlbumDetail = "SVRGetAlbumDetail";
	public static final String SVRGetAlbumShop = "SVRGetAlbumShop";
	public static final String SVRGetShopRelatedAlbum = "SVRGetShopRelatedAlbum";
	public static final String SVRSearchShop = "SVRSearchShop";
	public static final String SVRSearchShopFeatureWB = "SVRSearchShopFeatureWB";
	public static final String SVRSearchShopBusinessWB = "SVRSearchShopBusinessWB";
	public static final String SVRCommentForShop = "SVRCommentForShop";
	public static final String SVRAddComment = "SVRAddComment";
	public static final String SVRWBImgURL = "SVRWBImgURL";
	
	/**
	 * ShopList is also the start of ShopListByKeywordPage and ShopList2ShopDetail, so these keys
	 * must be matched with equals, never with startsWith.
	 */
	public static final String ShopList = "ShopList";
	
	public static final String AlbumListPageTypeBtn = "AlbumListPageTypeBtn";
	public static final String AppLaunch = "AppLaunch";
	public static final String MainPage2WriteComment = "MainPage2WriteComment";
	
	public static final String CityListPage = "CityListPage";
	
	/**
	 * Last group; any key added here must keep its value equal to its field name so that the
	 * values stay unique.
	 */
	public static final String ChangeCenterLoc2Search = "ChangeCenterLoc2Search";
	public static final String AlbumPageChange = "AlbumPageChange";
	
	
}
