<?xml version="1.0" encoding="UTF-8"?>
<layout><version>1</version><size>1</size>
<group name="basic" display="on" type="2" size="8x8"><item type="2" xml="page_layout_8x8.xml" thumb="page_layout_8x8_thumb.jpg"/><item type="2" xml="page_layout_8x8_2.xml" thumb="page_layout_8x8_2_thumb.jpg"/></group>
<group name="simple" display="on" type="2" size="4x6,5x7,B5,A4"><item type="2" xml="page_layout_4x6.xml" thumb="page_layout_4x6_thumb.jpg"/></group>
</layout>
