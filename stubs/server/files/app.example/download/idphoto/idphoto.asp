<?xml version="1.0" encoding="utf-8"?>
<products>
  <update_version>1</update_version>
  <theme>
    <id>1</id>
    <name>증명사진 3x4</name>
    <path>id_1</path>
    <size>0.1</size>
    <version>1</version>
    <hot>0</hot>
    <desc>증명사진</desc>
    <img>https://app.example/download/idphoto/id_1.png</img>
    <xml>https://app.example/download/idphoto/id_1.xml</xml>
    <book_size>id_1</book_size>
    <book_type>id</book_type>
  </theme>
</products>
