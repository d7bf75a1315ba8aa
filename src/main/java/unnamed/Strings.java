/*
 * Holds fixed UI text in four language rows of 37 entries each and returns an entry by id, using
 * either an explicit row or the row chosen by LanguageSettings.getIndex(); screen text tables come
 * separately from UiStrings.
 */
package unnamed;

/**
 * Entries share the same id across rows, so id 13 is 縦画面 in row 0 and Vertical View in row 1; rows
 * 0, 2 and 3 hold the same Japanese text.
 */
public class Strings
{
	// 言語ごとの文字列表
	private static final String[][] strings = {
		{
			"失敗",
			"正常",
			"男",
			"女",
			"その他",
			"合計",
			"システム初期化エラー",
			"サーバーメンテナンス中です",
			"ディスプレイコネクション作成失敗:",
			"Googleアカウントが取得できません",
			"利用するGoogleアカウントを選択して下さい",
			"ゲーム起動中",
			"開始設定",
			"縦画面",
			"横画面",
			"Googleアカウント認証できませんでしたので終了します。",
			"認証に失敗しました",
			"※再確認後もログイン出来ない場合は、公式サイトのお知らせを御覧ください。",
			"公式サイトへ",
			"再認証",
			"公式サイトをブラウザで開きます。",
			"※アプリは終了します",
			"はい",
			"いいえ",
			"開始",
			"FPS", "Sleep補正(%)", "画面の向き",
			"ポータルサイトへ",
			"接続先設定",
			"文字コード設定",
			"マーケット",
			"日本",
			"米国",
			"中国",
			"韓国",
			"台湾",
		},
		{
			"Failed",
			"Normal",
			"Male",
			"Female",
			"Other",
			"Total",
			"System initialization error",
			"The server is under maintenance",
			"Failed to establish display connection:",
			"Unable to find a Google account",
			"Please select the Google account",
			"Launching game…",
			"Initial Settings",
			"Vertical View",
			"Horizontal View",
			"Unable to authenticate Google account. Now closing.",
			"I failed in the certification",
			"※ When I cannot log in after reconfirmation, look at the news of the official site.",
			"To the official site",
			"The re-certification",
			"I open the official site by a browser.",
			"the ※ application is finished",
			"Yes",
			"No",
			"Start",
			"FPS", "Sleep(%)", "Orientationed", "Portal",
			"Connection", "Charset", "Market", "Japan", "UK", "China", "Korea", "Taiwan",
		},
		{
			"失敗",
			"正常",
			"男",
			"女",
			"その他",
			"合計",
			"システム初期化エラー",
			"サーバーメンテナンス中です",
			"ディスプレイコネクション作成失敗:",
			"Googleアカウントが取得できません",
			"利用するGoogleアカウントを選択して下さい",
			"ゲーム起動中",
			"開始設定",
			"縦画面",
			"横画面",
			"Googleアカウント認証できませんでしたので終了します。",
			"認証に失敗しました",
			"※再確認後もログイン出来ない場合は、公式サイトのお知らせを御覧ください。",
			"公式サイトへ",
			"再認証",
			"公式サイトをブラウザで開きます。",
			"※アプリは終了します",
			"はい",
			"いいえ",
			"開始",
			"FPS", "Sleep補正(%)", "画面の向き",
			"ポータルサイトへ",
			"接続先設定",
			"文字コード設定",
			"マーケット",
			"日本",
			"米国",
			"中国",
			"韓国",
			"台湾",
		},
		{
			"失敗",
			"正常",
			"男",
			"女",
			"その他",
			"合計",
			"システム初期化エラー",
			"サーバーメンテナンス中です",
			"ディスプレイコネクション作成失敗:",
			"Googleアカウントが取得できません",
			"利用するGoogleアカウントを選択して下さい",
			"ゲーム起動中",
			"開始設定",
			"縦画面",
			"横画面",
			"Googleアカウント認証できませんでしたので終了します。",
			"認証に失敗しました",
			"※再確認後もログイン出来ない場合は、公式サイトのお知らせを御覧ください。",
			"公式サイトへ",
			"再認証",
			"公式サイトをブラウザで開きます。",
			"※アプリは終了します",
			"はい",
			"いいえ",
			"開始",
			"FPS", "Sleep補正(%)", "画面の向き",
			"ポータルサイトへ",
			"接続先設定",
			"文字コード設定",
			"マーケット",
			"日本",
			"米国",
			"中国",
			"韓国",
			"台湾",
		},
	};
	
	/**
	 * The row follows the current language index on each call, so the returned text changes when
	 * that index changes.
	 */
	public static String get(int id)
	{
		return get(id, LanguageSettings.getIndex());
	}
	
	/**
	 * No bounds checks: a language outside 0 to 3 or an id outside 0 to 36 throws
	 * ArrayIndexOutOfBoundsException, e.g. get(37, 1).
	 */
	public static String get(int id, int language)
	{
		return strings[language][id];
	}
	
	/**
	 * The text rows of one screen, as UiStrings loads them.
	 */
	public static String[][] getStrings(int screenIndex)
	{
		// Passes straight through to UiStrings and does not use the language table above.
		return UiStrings.getStrings(screenIndex);
	}
}
