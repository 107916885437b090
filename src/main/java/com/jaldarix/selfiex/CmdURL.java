package com.jaldarix.selfiex;

/**
 * Every server endpoint as a static string built from DOMAIN plus a path. Several names below
 * share one path, and each copy must be edited on its own if that path moves.
 */
public class CmdURL {

	/**
	 * Because RELEASE is a final int literal, every RELEASE==1 test below is a constant expression
	 * and is folded at compile time. The strings it picks are inlined into calling classes, so a
	 * change here or to DOMAIN reaches other classes only once they are recompiled too.
	 */
	public static final int RELEASE = 0;
	
	/**
	 * Bare host with no scheme and no trailing slash, unlike DOMAIN, so it cannot be prefixed to
	 * the paths below as is. Both branches are equal, so RELEASE does not change it.
	 */
	public static final String DOMAIN_MOBILE_WEB = RELEASE==1 ? "m.photoapp.example" : "m.photoapp.example";
	public static final String DOMAIN = RELEASE==1 ? "https://api.photoapp.example/" : "https://api.photoapp.example/";
	
	/*** 메인 탭 */
	public static final String HOST_DEFAULT = (RELEASE==1)?"www":"www";
	/**
	 * Not final, so unlike the constants around it this is read at runtime and any class may
	 * overwrite it; it starts equal to HOST_DEFAULT, "www".
	 */
	public static String HOST_COMPANY = HOST_DEFAULT;
	
	
	/*** Common */
	public static final String URL_AGREE_TERM = DOMAIN + "user/setting/version/update";	//약관동의
	/**
	 * URL_AGREE_TERM above is this path plus "/update"; renaming the version path means editing
	 * both.
	 */
	public static final String URL_APP_VERSION = DOMAIN + "user/setting/version";//버전 정보
	public static final String URL_APP_CHECK = DOMAIN + "user/app_check";//앱 버전체크
	public static final String URL_POLICY_TERM = DOMAIN + "sys/policy/term";//서비스약관
	public static final String URL_POLICY_PRIVACY = DOMAIN + "sys/policy/privacy";//개인정보 보호지침
	public static final String URL_POLICY_LBS = DOMAIN + "sys/policy/lbs";//위치서비스이용동의
	
	/*** NoticeList */
	public static final String URL_NOTICE_LIST = DOMAIN + "notice";						//목록
	public static final String URL_NOTICE_CONTENTS = DOMAIN + "notice/contents";			//상세


	/*** 회원가입 */
	public static final String URL_SIGNUP = DOMAIN + "user/signup";
	
	/*** 일반회원 */
	public static final String URL_LOGIN = DOMAIN + "user/login";
	public static final String URL_LOGOUT = DOMAIN + "user/logout";
	public static final String URL_FORGOT_PASSWORD = DOMAIN + "user/passwd/forget";
	public static final String URL_PASSWORD_CHANGE = DOMAIN + "user/passwd/change";

	/*** 마이페이지 */
	public static final String URL_PROFILE_CHANGE = DOMAIN + "user/profile/setting";	//기본 프로필 변경
	/**
	 * Same path as URL_PROFILE_CHANGE just above; both names reach one endpoint.
	 */
	public static final String URL_UPDATE_PROFILE = DOMAIN + "user/profile/setting";	//프로필 업데이트
	public static final String URL_GPS_UPDATE = DOMAIN + "user/gps_update";
	public static final String URL_SEARCH_NEARBY = DOMAIN + "user/nearby";				//주변 검색
	public static final String URL_GET_JOIN_CORP = DOMAIN + "user/joins";				//회원이 가입된 광고주 정보
	public static final String URL_COMPANY_JOIN = DOMAIN + "user/joinon";				//광고주에 가입함
	public static final String URL_COMPANY_LEAVE = DOMAIN + "user/joinout";				//광고주 탈퇴함
	public static final String URL_REPORT_USER = DOMAIN + "user/report";				//사용자 신고
	public static final String URL_HASHTAG_LIST = DOMAIN + "main/main_hashtag_list";		//Hashtag 후보 리스트 얻기
	public static final String URL_HASHTAG = DOMAIN + "main/main_hashtag";				//Hashtag List
	
	public static final String URL_SEND_QNA = DOMAIN + "user/send_qna";				//문의 메일
	public static final String URL_VIEW_PROFILE = DOMAIN + "user/profile";				//프로필 보기
	public static final String URL_SELECTED_PREFERGENDER = DOMAIN + "user/prefer_selected_gender"; //설정된 선호도 조회
	public static final String URL_UPDATE_PREFERGENDER = DOMAIN + "user/prefer_gender"; //선호도를 업데이트함
	public static final String URL_PROFILE_FACEHISTORYLIST = DOMAIN + "user/profile_facehistorylist"; //페이스히스토리 목록 얻기
	public static final String URL_PROFILE_SELFIELIST = DOMAIN + "user/profile_selfielist"; 			//프로필 SelfieList 얻기
	public static final String URL_USER_SELFIE_LISTING = DOMAIN + "user/selfie_listing";				//사용자의 Selfie 목록을 얻습니다.
	public static final String URL_USER_SELFIE_LISTING_NEW = DOMAIN + "user/selfie_listing_new";			//New!!! 사용자의 Selfie 목록을 얻습니다.
	
	public static final String URL_SELECT_BIRTH = DOMAIN + "user/select_birth";				//회원가입시 생년월일 선택
	public static final String URL_SELECT_COUNTRY = DOMAIN + "user/select_country";			//회원가입시 국가 선택
	public static final String URL_WRITE_QUESTION = DOMAIN + "user/question/regist";		//질문등록
	
	//SwapList
	public static final String URL_SWAPPED_LIST = DOMAIN + "swapped";		//SwapList

	//SelfieList
	public static final String URL_PHOTO_LIST = DOMAIN + "photo";							//사진목록

	//DM & Chat
	public static final String URL_CHAT_LIST = DOMAIN + "chat/channels";	//DM 채널 리스트 얻기
	public static final String URL_CHAT_NEW = DOMAIN + "chat/create"; //새 DM 채널 생성
	/**
	 * Same path as URL_CHAT_NEW just above, so creating a new channel and creating a channel hit
	 * one endpoint.
	 */
	public static final String URL_CHAT_CREATE = DOMAIN + "chat/create";	//DM 채널 생성
	public static final String URL_CHAT_ADD = DOMAIN + "chat/add";	//DM 채널에 멤버 추가
	public static final String URL_CHAT_EVALUATE = DOMAIN + "chat/evaluate";		//채팅 평가 하기
	public static final String URL_CHAT_GET_XCH = DOMAIN + "chat/x_stamp";	//채팅 데이터 최신 유지 시간 체크
	public static final String URL_CHAT_GET_MSG = DOMAIN + "chat/recv";		//채팅 방 데이터 업데이트 받기
	public static final String URL_CHAT_SEND_MSG = DOMAIN + "chat/send";		//채팅 텍스트 데이터 보내기
	public static final String URL_CHAT_X_SEND_UPDATE = DOMAIN + "chat/send_update"; //채팅 터치 X 표시  보내기
	public static final String URL_CHAT_ENTER = DOMAIN + "chat/enter";	//채팅방 들어가기
	public static final String URL_CHAT_QUIT = DOMAIN + "chat/leave";	//채팅방 나가기
	public static final String URL_CHAT_MSG_DEL_ALL = DOMAIN + "chat/clear";	//채팅방 데이터 클리어
	public static final String URL_CHAT_TITLE_CHANGE = DOMAIN + "chat/rename";	//채팅방 이름 바꾸기
	public static final String URL_CHAT_ATTENDER_LIST = DOMAIN + "chat/members";	//채팅 참석자 목록
	public static final String URL_CHAT_PHOTO_LIST = DOMAIN + "chat/image_list";	//채팅 방 사진 목록

	//HotLine and Friend
	public static final String URL_REQUEST_HOTLINE = DOMAIN + "hotline/request";	//핫라인 버튼 클릭시 호출
	public static final String URL_FRIEND_ACCEPT = DOMAIN + "hotline/accept";	//채널 초대 받기(수락)
	public static final String URL_FRIEND_REFUSE = DOMAIN + "hotline/reject";	//채널 초대 거절
	public static final String URL_CHAT_FRIEND_LIST = DOMAIN + "hotline";						//나와 핫라인 맺은 친구 목록
	public static final String URL_CHAT_FRIEND_BAN = DOMAIN + "hotline/unregist";				//친구 삭제
	public static final String URL_CHAT_FRIEND_REQ_LIST = DOMAIN + "";				//받은 친구 신청 목록
	public static final String URL_CHAT_FRIEND_REQ_OK = DOMAIN + "";				//친구 신청 수락
	public static final String URL_CHAT_FRIEND_REQ_DEL = DOMAIN + "";				//친구 신청 삭제
	public static final String URL_CHAT_FRIEND_ALIAS = DOMAIN + "";					//핫라인 친구 별명
	public static final String URL_CHAT_ADD_PERSON_LIST = DOMAIN + "";					//채팅 멤버 초대 가능한 친구 목록

	//SwapList
	public static final String URL_SWAP_WRITE = DOMAIN + "swapped/swap_regist";	//사진교환 바꾸기 신청
	public static final String URL_SWAP_VIEW = DOMAIN + "swapped/swap_view"; 	//바꾸기 상세
	public static final String URL_SWAP_AD = DOMAIN + "swapped/swap_ad";		//swap_ad
	public static final String URL_SWAP_CHECK_LATER = DOMAIN + "swapped/swapped_check_later";//나중에 바꾸기 확인

	public static final String URL_SWAP_SHORT_URL = DOMAIN + "swapped/publish";//Swap의 단축 URL 공유
	public static final String URL_INVITE_SHORT_URL = DOMAIN + "invite/publish";//초대 단축 URL

	//자신의 셀피 사진 목록
	public static final String URL_ALBUM_LIST = DOMAIN + "swapped/album_list";	//사진앨범 목록 얻기
	public static final String URL_FACEHISTORY_PHOTO_LIST = DOMAIN + "facehistory/my_photo_list";		//사진목록 얻기(셀피 등록/ 수정에서 사용)
	public static final String URL_FACEHISTORY_WRITE = DOMAIN + "facehistory/selfie_regist";		//셀피 등록
	public static final String URL_FACEHISTORY_WRITE_ADD = DOMAIN + "facehistory/selfie_regist_add";		//셀피 등록
	public static final String URL_FACEHISTORY_EDIT = DOMAIN + "facehistory/facehistory_edit";		//셀피 수정
	public static final String URL_FACEHISTORY_UPDATE = DOMAIN + "facehistory/update_facehistory"; //업데이트Facehistory(페이스히스토리 변경)
	public static final String URL_FACEHISTORY_DELETE_PHOTO = DOMAIN + "facehistory/delete_photo"; //페이스히스토리 사진 삭제

	public static final String URL_GET_BRANCHES = DOMAIN + "biz/branches";	//회사 분점
	public static final String URL_GET_INVITE_URL = DOMAIN + "biz/invite";	//회사 초대 URL
	public static final String URL_GET_CATEGORY = DOMAIN + "biz/category";	//회사 분야
	public static final String URL_GET_COMPANY_MEMBER = DOMAIN + "biz/members";	//회사 회원들
	public static final String URL_GET_COMPANY_GROUP = DOMAIN + "biz/label";	//회사 라벨

	public static final String URL_SEARCH_CORP = DOMAIN + "biz/suppliers";	//오늘은 어디에서? 광고주 목록

	public static final String URL_COMPANY_NEWS = DOMAIN + "user/news";	//회사 뉴스 얻기

	public static final String URL_WHOSAW_LIST = DOMAIN + "user/visitors";		//이 프로필 본 사람들
	public static final String URL_PHOTO_THUMB_LIST = DOMAIN + "photo/list";		//사진의 Thumb목록을 얻음.


	//Swap 셀피 등록
	public static final String URL_SWAP_FRIENDS_WRITE = DOMAIN + "swapped/swap_friends_regist";	//Scrap My Beauty Shot Selfie 등록
	public static final String URL_SELFIE_WRITE = DOMAIN + "photo/selfie_regist";	//셀피 등록

	//사진보기
	public static final String URL_PHOTO_VIEW = DOMAIN + "photo/view";
	public static final String URL_PHOTO_LISTING = DOMAIN + "photo/listing"; //셀피 전용
	public static final String URL_PHOTO_REPLY_LIST = DOMAIN + "photo/reply";		
	public static final String URL_PHOTO_REPLY = DOMAIN + "photo/reply/regist";
	public static final String URL_PHOTO_DELETE_REPLY = DOMAIN + "photo/reply/unregist";
	public static final String URL_PHOTO_LIKE = DOMAIN + "likes/like";
	public static final String URL_PHOTO_UNLIKE = DOMAIN + "likes/unlike";
	public static final String URL_PHOTO_HIDDEN = DOMAIN + "photo/hidden";		//숨김 change

	//Comment
	public static final String URL_WRITE_COMMENT = DOMAIN + "reply/regist";		//열람용/코멘트
	/**
	 * Same path as URL_WRITE_COMMENT, so comments and replies are both posted to "reply/regist".
	 */
	public static final String URL_WRITE_REPLY = DOMAIN + "reply/regist";		//댓글 등록
	public static final String URL_COMMENT_DELETE = DOMAIN + "reply/delete";	//열람 코멘트 삭제

	/**
	 * Same path as URL_PHOTO_VIEW in the photo viewing group.
	 */
	public static final String URL_VIEW_PHOTO = DOMAIN + "photo/view";		//사진보기

	// likes
	public static final String URL_NOTIFY_DEVICE_PUSH = DOMAIN + "notify/device_push";		//푸시 notify
	public static final String URL_NOTIFY_DEVICE_PUSH_LIST = DOMAIN + "notify/device_push_list";		//푸시 notify
	public static final String URL_LIKES = DOMAIN + "likes";		//사용자의 Likes List
	public static final String URL_SUB_LIKES = DOMAIN + "likes/sub_likes";		//사용자의 Likes List
	public static final String URL_LIKES_LIST = DOMAIN + "likes/like_list";		//누가 해당 사진을 좋아하는지 

	// 모션 점프
	public static final String URL_JUMP_STATUS = DOMAIN + "jump/status";
	public static final String URL_JUMP_SEEKING = DOMAIN + "jump/seeking";
	public static final String URL_JUMP_SOMEONE = DOMAIN + "jump/someone";
	public static final String URL_JUMP_LOCATION = DOMAIN + "jump/location";
	public static final String URL_JUMP_DISPLAY = DOMAIN + "jump/display";
	public static final String URL_JUMP_NEWLY = DOMAIN + "jump/newly";
	/**
	 * Same path as URL_GET_BALANCE in the coin section; both read "user/coinbox/current".
	 */
	public static final String URL_JUMP_COINBOX_CURRENT = DOMAIN + "user/coinbox/current";
	public static final String URL_SEND_WINK = DOMAIN + "user/wink";
	public static final String URL_SEND_MY_PHOTO = DOMAIN + "";

	//People Seeking
	public static final String URL_PEOPLE_SEEKING = DOMAIN + "user/seeking";


	//FaceHistory
	public static final String URL_MY_FACEHISTORY_LIST = DOMAIN + "facehistory/my_list";			//사용자의 My FaceHistory List

	// 지역 메세지
	public static final String URL_LOCATION_PHOTO_LIST = DOMAIN + "photo/location_photo_list";

	// Saved News 즐겨찾기 뉴스목록
	public static final String URL_SAVED_NEWS = DOMAIN + "user/stored/page";		//즐겨찾기 목록 읽기
	public static final String URL_NEWS_SAVE = DOMAIN + "user/stored/regist";		//즐겨찾기 등록
	public static final String URL_REMOVE_SAVED_NEWS = DOMAIN + "user/stored/delete";		//즐겨찾기 삭제
	/**
	 * The only entry in this saved news group that lives under "news/" rather than "user/stored/".
	 */
	public static final String URL_NEWS_STATUS = DOMAIN + "news/status";		//즐겨찾기 상태얻기
	public static final String URL_SAVED_NEWS_VIEW = DOMAIN + "user/stored/view";		//즐겨찾기 뉴스 뷰
	public static final String URL_NEWS_LIKE = DOMAIN + "news/like";			//좋아요 누르기
	public static final String URL_NEWS_SHARE = DOMAIN + "news/share";		//공유횟수 증가

	public static final String URL_WRITE_NEWS = DOMAIN + "news/regist";		//뉴스 등록
	public static final String URL_NEWS_DELETE = DOMAIN + "news/delete";	//뉴스 삭제
	public static final String URL_VIEW_NEWS = DOMAIN + "news/detail";		//뉴스 상세
	
	// Block User
	public static final String URL_BLOCKED_USER = DOMAIN + "blocking";		//Block된 사용자 List
	public static final String URL_BLOCK_USER = DOMAIN + "blocking/regist";		//Block
	public static final String URL_UNBLOCK_USER = DOMAIN + "blocking/unregist";		//BLock 해제

	// 버블 알림
	public static final String URL_CHAT_SEARCH_NICK = DOMAIN + "";			//버블 알림 중 이름 검색	
	public static final String URL_CHAT_SEARCH_WHOLE = DOMAIN + "";		//버블 알림 중 전체 메시지

	//기타
	public static final String URL_VIEW_NOTIFY = DOMAIN + "notify";		//알림 보기

	//pay coin 관련된 기능
	public static final String URL_GET_BALANCE =  DOMAIN + "user/coinbox/current";   //코인 상자 조회
	public static final String URL_GET_PARITY =  DOMAIN + "user/pay/parity";  //현금 비율 조회
	public static final String URL_COIN_PURCHASE =  DOMAIN + "user/pay/charge"; //코인 충전
	public static final String URL_COIN_CHECKOUT =  DOMAIN + "user/pay/consume"; //코인 사용
	public static final String URL_COIN_WITHDRAW =  DOMAIN + "user/pay/withdrawal";  //코인 출금

	/**
	 * Same path as URL_COMPANY_NEWS, "user/news".
	 */
	public static final String URL_MAIN_NEWS =  DOMAIN + "user/news";
	public static final String URL_MAIN_FOLLOWING =  DOMAIN + "main/main_following";
	public static final String URL_MAIN_NEAREST =  DOMAIN + "main/main_nearest";
	public static final String URL_MAIN_FACEHISTORY =  DOMAIN + "main/main_facehistory";
	public static final String URL_MAIN_POPULAR_SELFIES =  DOMAIN + "main/main_popular_selfies";
	public static final String URL_MAIN_NEW_SELFIES =  DOMAIN + "main/main_view_selfies";
	public static final String URL_MAIN_SELFIES =  DOMAIN + "main/main_selfies";
	public static final String URL_MAIN_SWAP_WITH_ME = DOMAIN + "main/main_swapwithme";
	public static final String URL_GET_MATCH_SCORE = DOMAIN + "user/matching/withme";
	public static final String URL_MAIN_FRESH_XER = DOMAIN + "main/main_fresh_xers";
	public static final String URL_MAIN_FAMOUS_SWAPPERS = DOMAIN + "main/main_famous_swappers";

	public static final String URL_MAIN_HASHTAG_SELFIES = DOMAIN + "main/main_hashtag_selfies";

	public static final String URL_SUB_FACEHISTORY =  DOMAIN + "main/sub_facehistory";
	public static final String URL_SUB_FOLLOWING =  DOMAIN + "main/sub_following";
	public static final String URL_SUB_POPULAR_SELFIES =  DOMAIN + "main/sub_popular_selfies";
	public static final String URL_SUB_NEW_SELFIES =  DOMAIN + "main/sub_new_selfies";
	public static final String URL_SUB_HASHTAG_SELFIES =  DOMAIN + "main/sub_hashtag_selfies";
	/**
	 * Same path as URL_NOTICE_LIST, so the main banner and the notice list are fetched from one
	 * endpoint.
	 */
	public static final String URL_MAIN_BANNER =  DOMAIN + "notice";
	public static final String URL_PAY_SETTING =  DOMAIN + "user/pay_setting";
	public static final String URL_MAIN_SEARCHLIST = DOMAIN + "main/main_searchlist";


	public static final String URL_FB_FRIENDS_LIST =  DOMAIN + "user/fb_friends_list";
	public static final String URL_DEVID_UPDATE = 	DOMAIN + "user/device";
	public static final String URL_VIP_LIST =  DOMAIN + "user/vip_list";

	/**
	 * Absolute address on the www host, not built from DOMAIN, so changing DOMAIN or RELEASE
	 * leaves it where it is.
	 */
	public static final String URL_PAYPAL_MOBILE_PAY = "https://www.photoapp.example/settle/mobile";
	public static final String URL_DELETE_FAVORITE = DOMAIN + "favorite/unregist";
	public static final String URL_ADD_FAVORITE = DOMAIN + "favorite/regist";
	public static final String URL_MY_FAVORITES = DOMAIN + "favorite";
	public static final String URL_ADD_FOLLOW = DOMAIN + "follow/regist";
	public static final String URL_DEL_FOLLOW = DOMAIN + "follow/unregist";
	public static final String URL_DELETE_PHOTO = DOMAIN + "photo/unregist";
	public static final String URL_DELETE_COMMENT = DOMAIN + "photo/del_comment";

	public static final String URL_MY_SAFE_BOX = DOMAIN + "user/coinbox";

	public static final String URL_SELFIESWAP_CHECK = DOMAIN + "swapped/swapped_check";			//Swap SELFIE 수량 체크후 Coin차감

	public static final String URL_SWAPWITHME_COIN_PURCHASE = DOMAIN + "user/pay/swapwithme_charge";		//비주얼 Swap 구매
	/**
	 * Same path as URL_FORGOT_PASSWORD, "user/passwd/forget".
	 */
	public static final String URL_SEND_TEMP_PASSWORD = DOMAIN + "user/passwd/forget";
	public static final String URL_FOLLOWING_LIST = DOMAIN + "follow/others";
	public static final String URL_FOLLOWERS_LIST = DOMAIN + "follow";
	public static final String URL_FOLLOW_CHECK = DOMAIN + "follow/follow_check";

	// 공지사항 알림
	public static final String URL_NOTI_SETTING = DOMAIN + "user/setting/alert/get";
	/**
	 * Differs from URL_NOTI_SETTING only by the missing "/get" suffix, so an edit to one path must
	 * keep that difference.
	 */
	public static final String URL_NOTI_SETTING_SET = DOMAIN + "user/setting/alert";

	//opentok
	public static final String URL_VIDEO_CHAT_CHECK = DOMAIN + "opentok/vc_check";
	public static final String URL_VIDEO_CHAT_FINISH = DOMAIN + "opentok/vc_finish";
	public static final String URL_VIDEO_CHAT_NEW_REQUEST = DOMAIN + "opentok/new_publish";	//new
	public static final String URL_VIDEO_CHAT_RECEIVE = DOMAIN + "opentok/subscribe";	//new
	public static final String URL_VIDEO_CHAT_LIST = DOMAIN + "opentok/vc_list";
	
	public static final String URL_VIDEO_CHAT_JOIN_IN = DOMAIN + "opentok/vc_join_in";	//노출 live on
	public static final String URL_VIDEO_CHAT_JOIN_OUT = DOMAIN + "opentok/vc_join_out";	//노출 live off
	public static final String URL_VIDEO_CHATTING_LIST = DOMAIN + "opentok/vc_chatting_list";	//채팅 live on
	public static final String URL_VIDEO_CHAT_AUTO_CONNECTION = DOMAIN + "opentok/vc_auto_connection";	//자동 접속
	
	public static final String URL_VIDEO_CHAT_SEND = DOMAIN + "opentok/vc_chat_send";
	public static final String URL_VIDEO_CHAT_NEW_RANDOM_REQUEST = DOMAIN + "opentok/publish_new_random";
	public static final String URL_VIDEO_CHAT_NEW_RANDOM_CHECK = DOMAIN + "opentok/vc_new_random_check";
	public static final String URL_VIDEO_CHAT_NEW_RANDOM_FINISH = DOMAIN + "opentok/vc_new_random_finish";
	public static final String URL_VIDEO_SELFIE_WRITE = DOMAIN + "video/selfie_regist";
	public static final String URL_REACTION_ALBUM_BALANCE = DOMAIN + "video/reaction_album_balance";
	public static final String URL_REACTION_TICKET_BALANCE = DOMAIN + "video/reaction_ticket_balance";
	public static final String URL_REACTION_LIST = DOMAIN + "video/reaction_list";
	public static final String URL_REACTION_VIEW = DOMAIN + "video/reaction_view";
	public static final String URL_REACTION_DELETE = DOMAIN + "video/reaction_delete";
	public static final String URL_REACTION_REGIST = DOMAIN + "video/reaction_regist";

	public static final String URL_ALBUM_ITEM = DOMAIN + "swapped/album_item";
	public static final String URL_ALBUM_DELETE = DOMAIN + "swapped/album_delete";
	public static final String URL_VIDEO_CHAT_REVIEW_CHECK  = DOMAIN + "opentok/vc_purchase_check";

	public static final String URL_FREE_SELFIE_REVIEW_CHECK = DOMAIN + "swapped/free_purchase_check";
	public static final String URL_TIMELINE_SHARE = DOMAIN + "timeline/shared";
	public static final String URL_PUT_VIDEO_CHAT_SHARE = DOMAIN + "opentok/vc_purchase_share";
	public static final String URL_PUT_FREE_SELFIE_SHARE = DOMAIN + "swapped/free_purchase_share";
	public static final String URL_DELETE_TIMELINE = DOMAIN + "timeline/unregist";
	public static final String URL_ADD_YOUR_SELFIE_HERE = DOMAIN + "swapped/add_your_selfie_here";

	public static final String URL_WRITE_TIMELINE = DOMAIN + "timeline/regist";

	public static final String URL_RESEND_EMAIL_CHECK = DOMAIN + "user/repub_authorize_email";
	public static final String URL_EMAIL_SENT = DOMAIN + "user/p2email";
	public static final String URL_EMAIL_CHANGE = DOMAIN + "user/email_change";

	public static final String URL_REVIEW_5STAR = DOMAIN + "user/setting/fivestar";
	
	public static final String URL_WANNA_DO_LIST = DOMAIN + "sys/wanna_do";

	public static final String URL_SEND_GIFT = DOMAIN + "user/gift/send";
	public static final String URL_APPLY_DISCOUNTCODE = DOMAIN + "user/apply_discountcode";
	public static final String URL_IN_APP_INVENTORY = DOMAIN + "/sys/inAppInventory";
	
	//Admin
	public static final String URL_ADMIN_STATS = DOMAIN +"biz/status";
}
