<?xml version="1.0" encoding="UTF-8"?>
<root>
<version>1</version>
<size>1</size>
<group name="cover" display="on" type="cover" size="8x8_6x6_10x10_12x12"><item xml="square_cover_layout.xml" thumb="square_cover_layout.png"/></group>
<group name="prolog" display="on" type="prolog" size="8x8_6x6_10x10_12x12"><item xml="square_page_layout.xml" thumb="square_page_layout.png"/><item xml="square_page_layout1.xml" thumb="square_page_layout1.png"/></group>
<group name="page" display="on" type="page" size="8x8_6x6_10x10_12x12"><item xml="square_page_layout.xml" thumb="square_page_layout.png"/></group>
<group name="epilog" display="on" type="epilog" size="8x8_6x6_10x10_12x12"><item xml="square_page_layout.xml" thumb="square_page_layout.png"/></group>
<group name="cover" display="on" type="cover" size="6x8_8x11"><item xml="vertical_cover_layout.xml" thumb="vertical_cover_layout.png"/></group>
<group name="prolog" display="on" type="prolog" size="6x8_8x11"><item xml="vertical_page_layout.xml" thumb="vertical_page_layout.png"/></group>
<group name="page" display="on" type="page" size="6x8_8x11"><item xml="vertical_page_layout.xml" thumb="vertical_page_layout.png"/></group>
<group name="epilog" display="on" type="epilog" size="6x8_8x11"><item xml="vertical_page_layout.xml" thumb="vertical_page_layout.png"/></group>
<group name="cover" display="on" type="cover" size="5x7"><item xml="5x7_cover_layout.xml" thumb="vertical_cover_layout.png"/></group>
<group name="prolog" display="on" type="prolog" size="5x7"><item xml="5x7_page_layout.xml" thumb="vertical_page_layout.png"/></group>
<group name="page" display="on" type="page" size="5x7"><item xml="5x7_page_layout.xml" thumb="vertical_page_layout.png"/></group>
<group name="epilog" display="on" type="epilog" size="5x7"><item xml="5x7_page_layout.xml" thumb="vertical_page_layout.png"/></group>
</root>
