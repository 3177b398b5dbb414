<?xml version="1.0" encoding="UTF-8"?>
<background><version>1</version><size>1</size>
<group name="basic" display="on" type="1" size="12x3.5,14x4,18x5,A4,A3,A2,5x7"><item type="1" xml="basic_bg.xml" edit_thumb="basic_bg_edit.jpg" thumb="basic_bg_thumb.jpg"/><item type="1" xml="basic_bg2.xml" edit_thumb="basic_bg2_edit.jpg" thumb="basic_bg2_thumb.jpg"/></group>
</background>
