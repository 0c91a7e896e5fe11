/*
 * Fixed lookup tables with no state and no logic: resource ids from R for the three menus, the
 * skins and the papers, plus one array of text colours. A menu is built by reading a NAMES array
 * and its ICONS array at the same index, so the two must keep the same length and order. A skin or
 * paper number is one index shared by every array in its group. Adding a skin therefore means
 * adding an entry to every SKIN_ array, and adding a paper means adding one to every PAPER_ array.
 */
package com.evmelin.ebookReader;

/**
 * The menus' items (names and icons, by resource id), the skins and the papers. Index i of every
 * SKIN_ array belongs to skin i (R.array.skin_names), index i of every PAPER_ array to paper i.
 */
public class Constant {
	public static final int BOOK_ID_IN_DATABASE = 0;

	// 功能列表
	public static final int[] FUNCTION_NAMES = { R.string.homepage, R.string.local_book,
			R.string.history, R.string.online_book, R.string.other };
	/**
	 * Five entries that match FUNCTION_NAMES one to one; BookRoomTest expects exactly five rows in
	 * the function list, with homepage as row 0.
	 */
	public static final int[] FUNCTION_ICONS = { R.drawable.homepage_icon, R.drawable.local_icon,
			R.drawable.hist_icon, R.drawable.online_icon, R.drawable.other_icon };

	// 其他功能列
	public static final int[] OTHER_ITEM_NAMES = { R.string.online_book, R.string.bookmark,
			R.string.setting, R.string.update, R.string.about, R.string.back };
	/**
	 * Six bar items that pair with OTHER_ITEM_NAMES by position; the tests find each item in the
	 * bar by its name's string id, such as R.string.about.
	 */
	public static final int[] OTHER_ITEM_ICONS = { R.drawable.news, R.drawable.bookmark_icon,
			R.drawable.set_icon, R.drawable.update_icon, R.drawable.about_icon, R.drawable.return_icon };

	// 阅读器选单
	public static final int[] READER_MENU_NAMES = { R.string.ttsvoice, R.string.bookmark,
			R.string.select_word, R.string.jump_to, R.string.setting, R.string.exit_reader };
	/**
	 * Six reader menu entries that pair with READER_MENU_NAMES by position.
	 */
	public static final int[] READER_MENU_ICONS = { R.drawable.read_icon, R.drawable.note_icon,
			R.drawable.tip_icon, R.drawable.jump_icon, R.drawable.set_icon, R.drawable.exit_icon };

	// 皮肤
	public static final int[] SKIN_EBOOK_LOGO = { R.drawable.ebook_logo, R.drawable.ebook_logo_1,
			R.drawable.ebook_logo_2, R.drawable.ebook_logo_3 };
	/**
	 * Every SKIN_ array has four entries, so valid skin numbers run from 0 to 3, and any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] SKIN_BG_LEFT = { R.drawable.top_bg_left, R.drawable.top_bg_left_1,
			R.drawable.top_bg_left_2, R.drawable.top_bg_left_3 };
	public static final int[] SKIN_BG_RIGHT = { R.drawable.top_bg, R.drawable.top_bg_1,
			R.drawable.top_bg_2, R.drawable.top_bg_3 };
	public static final int[] SKIN_ARROW = { R.drawable.mark_arrow, R.drawable.mark_arrow_1,
			R.drawable.mark_arrow_2, R.drawable.mark_arrow_3 };
	public static final int[] SKIN_SELECTOR = { R.drawable.list_selected_bg,
			R.drawable.list_selected_bg_1, R.drawable.list_selected_bg_2,
			R.drawable.list_selected_bg_3 };
	public static final int[] SKIN_OTHER_ITEM_BG = { R.drawable.list_item_selected_bg,
			R.drawable.list_item_selected_bg_1, R.drawable.list_item_selected_bg_2,
			R.drawable.list_item_selected_bg_3 };
	public static final int[] SKIN_TIP_FRAME = { R.drawable.tip_frame, R.drawable.tip_frame_1,
			R.drawable.tip_frame_2, R.drawable.tip_frame_3 };
	public static final int[] SKIN_MENU_FRAME = { R.drawable.menu_frame, R.drawable.menu_frame_1,
			R.drawable.menu_frame_2, R.drawable.menu_frame_3 };
	public static final int[] SKIN_PAGE_BUTTON = { R.drawable.page_button,
			R.drawable.page_button_1, R.drawable.page_button_2, R.drawable.page_button_3 };
	public static final int[] SKIN_LIST_SELECTOR = { R.drawable.mine_selector,
			R.drawable.mine_selector_1, R.drawable.mine_selector_2, R.drawable.mine_selector_3 };
	public static final int[] SKIN_LIST_DIVIDER = { R.drawable.book_list_divider,
			R.drawable.book_list_divider_1, R.drawable.book_list_divider_2,
			R.drawable.book_list_divider_3 };
	/**
	 * Packed ARGB colour values rather than resource ids, one per skin, each with alpha 0xFF so
	 * the text is fully opaque.
	 */
	public static final int[] SKIN_TEXT_COLOR = { 0xFF3B2410, 0xFF0D2A4A, 0xFF1E3D14, 0xFFFFFFFF };

	// 纸张
	public static final int[] PAPER_THUMB = { R.drawable.paper_thumb, R.drawable.paper_thumb_1,
			R.drawable.paper_thumb_2 };
	/**
	 * Every PAPER_ array has three entries, so valid paper numbers run from 0 to 2, one fewer than
	 * the skins.
	 */
	public static final int[] PAPER_PAGE = { R.drawable.book_page_bg, R.drawable.book_page_bg_1,
			R.drawable.book_page_bg_2 };
	public static final int[] PAPER_PAGE_SIDE = { R.drawable.book_page_side,
			R.drawable.book_page_side_1, R.drawable.book_page_side_2 };
	public static final int[] PAPER_BG = { R.drawable.book_bg, R.drawable.book_bg_1,
			R.drawable.book_bg_2 };
	public static final int[] PAPER_BG_MIDDLE = { R.drawable.book_bg_middle,
			R.drawable.book_bg_middle_1, R.drawable.book_bg_middle_2 };
}
