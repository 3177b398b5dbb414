<?xml version="1.0" encoding="UTF-8"?>
<layout><version>1</version><size>1</size>
<group name="basic" display="on" type="1" size="12x3.5,14x4,18x5,A4,A3,A2,5x7"><item type="1" xml="basic_layout.xml" thumb="basic_layout_thumb.jpg"/><item type="1" xml="basic_layout2.xml" thumb="basic_layout2_thumb.jpg"/></group>
</layout>
