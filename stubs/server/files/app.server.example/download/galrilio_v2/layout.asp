<?xml version="1.0" encoding="UTF-8"?>
<layout><version>1</version><size>1</size>
<group name="basic" display="on" type="2" size="8x8"><item type="2" xml="page_layout_8x8.xml" thumb="page_layout_8x8_thumb.jpg"/><item type="2" xml="page_layout_8x8_2.xml" thumb="page_layout_8x8_2_thumb.jpg"/></group>
<group name="basic" display="on" type="2" size="6x6"><item type="2" xml="page_layout_6x6.xml" thumb="page_layout_8x8_thumb.jpg"/></group>
<group name="basic" display="on" type="2" size="7x5"><item type="2" xml="page_layout_7x5.xml" thumb="page_layout_8x8_thumb.jpg"/></group>
<group name="basic" display="on" type="2" size="10x8"><item type="2" xml="page_layout_10x8.xml" thumb="page_layout_8x8_thumb.jpg"/></group>
<group name="basic" display="on" type="2" size="10x10"><item type="2" xml="page_layout_10x10.xml" thumb="page_layout_8x8_thumb.jpg"/></group>
<group name="simple" display="on" type="2" size="4x6,5x7,B5,A4"><item type="2" xml="page_layout_4x6.xml" thumb="page_layout_4x6_thumb.jpg"/></group>
</layout>
