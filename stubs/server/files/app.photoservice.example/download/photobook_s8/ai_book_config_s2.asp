<?xml version="1.0" encoding="UTF-8"?>
<root>
<book_product_list>
<cover_range id="8x8^H" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<ai_book_info>
<item type="cover" size="8x8^H" sort="1" background_xml="ai_cover.xml" layout_xml="ai_cover_layout.xml" deco_xml="" thumb=""/>
<item type="cover" size="8x8^H" sort="2" background_xml="ai_cover.xml" layout_xml="ai_cover_layout.xml" deco_xml="" thumb=""/>
<item type="prolog" size="" sort="0" background_xml="ai_page.xml" layout_xml="ai_lay_2.xml" deco_xml="" thumb=""/>
<item type="epilog" size="" sort="0" background_xml="ai_page.xml" layout_xml="ai_lay_2.xml" deco_xml="" thumb=""/>
</ai_book_info>
</book_product_list>
</root>
