<?xml version="1.0" encoding="UTF-8"?>
<layout><update_version>1</update_version><size>1</size>
<group name="basic" display="on" type="1" size="did3x4"><item type="1" xml="designid_layout.xml" thumb="designid_layout_thumb.jpg"/></group>
</layout>
