<?xml version="1.0" encoding="UTF-8"?>
<root>
<book_config>
<book type="square" size="8x8" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="square" size="8x8" cover="S">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
</book>
<book type="square" size="6x6" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="square" size="6x6" cover="S">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
</book>
<book type="square" size="10x10" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="square" size="12x12" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="vertical" size="6x8" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="vertical" size="6x8" cover="S">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
</book>
<book type="vertical" size="8x11" cover="H">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="LF" selling_price="40000" discount_price="35000" page_price="2000" min="8" max="40"/>
</book>
<book type="vertical" size="8x11" cover="S">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
</book>
<book type="" size="5x7" cover="S">
<paper code="GP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
<paper code="MP" selling_price="30000" discount_price="25000" page_price="1000" min="8" max="100"/>
</book>
</book_config>
<book_product_list>
<cover_range id="8x8^H" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="8x8^H^LF" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="6x6^H" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="6x6^H^LF" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="10x10^H" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="10x10^H^LF" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="12x12^H" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="12x12^H^LF" type="square" edit_width="900" edit_height="450"><range_info range="40" width="1020" height="500" img="6mm"/><range_info range="100" width="1040" height="500" img="12mm"/></cover_range>
<cover_range id="6x8^H" type="vertical" edit_width="650" edit_height="450"><range_info range="40" width="770" height="500" img="6mm"/><range_info range="100" width="790" height="500" img="12mm"/></cover_range>
<cover_range id="6x8^H^LF" type="vertical" edit_width="650" edit_height="450"><range_info range="40" width="770" height="500" img="6mm"/><range_info range="100" width="790" height="500" img="12mm"/></cover_range>
<cover_range id="8x11^H" type="vertical" edit_width="650" edit_height="450"><range_info range="40" width="770" height="500" img="6mm"/><range_info range="100" width="790" height="500" img="12mm"/></cover_range>
<cover_range id="8x11^H^LF" type="vertical" edit_width="650" edit_height="450"><range_info range="40" width="770" height="500" img="6mm"/><range_info range="100" width="790" height="500" img="12mm"/></cover_range>
<product>
<book_type>photobook</book_type><book_form>square</book_form><version>1</version><size>1</size>
<name>심플</name><book_content>simple_square</book_content><category_code>basic</category_code><need_img>8</need_img>
<delegate_img hard_cover_img="https://books.example/download/photobook_s8/thumb/simple_square.png" soft_cover_img="https://books.example/download/photobook_s8/thumb/simple_square.png"/>
<item type="cover" size="8x8^H" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="8x8^H^LF" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="8x8^S" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="6x6^H" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="6x6^H^LF" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="6x6^S" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="10x10^H" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="10x10^H^LF" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="12x12^H" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="cover" size="12x12^H^LF" sort="0" background_xml="square_cover.xml" layout_xml="square_cover_layout.xml" deco_xml="" thumb="square_cover.png"/>
<item type="prolog" size="" sort="0" background_xml="square_page.xml" layout_xml="square_page_layout.xml" deco_xml="" thumb="square_page.png"/>
<item type="prolog" size="" sort="1" background_xml="square_page2.xml" layout_xml="square_page_layout1.xml" deco_xml="" thumb="square_page.png"/>
<item type="page" size="" sort="1" background_xml="square_page.xml" layout_xml="square_page_layout.xml" deco_xml="" thumb="square_page.png"/>
<item type="page" size="" sort="2" background_xml="square_page.xml" layout_xml="square_page_layout.xml" deco_xml="" thumb="square_page.png"/>
<item type="page" size="" sort="3" background_xml="square_page.xml" layout_xml="square_page_layout.xml" deco_xml="" thumb="square_page.png"/>
<item type="epilog" size="" sort="0" background_xml="square_page.xml" layout_xml="square_page_layout.xml" deco_xml="" thumb="square_page.png"/>
</product>
<product>
<book_type>photobook</book_type><book_form>vertical</book_form><version>1</version><size>1</size>
<name>심플</name><book_content>simple_vertical</book_content><category_code>basic</category_code><need_img>8</need_img>
<delegate_img hard_cover_img="https://books.example/download/photobook_s8/thumb/simple_vertical.png" soft_cover_img="https://books.example/download/photobook_s8/thumb/simple_vertical.png"/>
<item type="cover" size="6x8^H" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="cover" size="6x8^H^LF" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="cover" size="6x8^S" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="cover" size="8x11^H" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="cover" size="8x11^H^LF" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="cover" size="8x11^S" sort="0" background_xml="vertical_cover.xml" layout_xml="vertical_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="prolog" size="" sort="0" background_xml="vertical_page.xml" layout_xml="vertical_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="1" background_xml="vertical_page.xml" layout_xml="vertical_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="2" background_xml="vertical_page.xml" layout_xml="vertical_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="3" background_xml="vertical_page.xml" layout_xml="vertical_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="epilog" size="" sort="0" background_xml="vertical_page.xml" layout_xml="vertical_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
</product>
<product>
<book_type>photobook</book_type><book_form></book_form><version>1</version><size>1</size>
<name>심플</name><book_content>simple_5x7</book_content><category_code>basic</category_code><need_img>8</need_img>
<delegate_img hard_cover_img="https://books.example/download/photobook_s8/thumb/simple_vertical.png" soft_cover_img="https://books.example/download/photobook_s8/thumb/simple_vertical.png"/>
<item type="cover" size="" sort="0" background_xml="5x7_cover.xml" layout_xml="5x7_cover_layout.xml" deco_xml="" thumb="vertical_cover.png"/>
<item type="prolog" size="" sort="0" background_xml="5x7_page.xml" layout_xml="5x7_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="1" background_xml="5x7_page.xml" layout_xml="5x7_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="2" background_xml="5x7_page.xml" layout_xml="5x7_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="page" size="" sort="3" background_xml="5x7_page.xml" layout_xml="5x7_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
<item type="epilog" size="" sort="0" background_xml="5x7_page.xml" layout_xml="5x7_page_layout.xml" deco_xml="" thumb="vertical_page.png"/>
</product>
</book_product_list>
</root>
