<?xml version="1.0" encoding="UTF-8"?>
<background><update_version>1</update_version><size>1</size>
<group name="basic" display="on" type="1" size="did3x4"><item type="1" xml="designid_bg.xml" edit_thumb="designid_bg_edit.jpg" thumb="designid_bg_thumb.jpg"/></group>
</background>
