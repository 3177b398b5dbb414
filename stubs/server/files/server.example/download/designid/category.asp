<?xml version="1.0" encoding="UTF-8"?>
<designid><category_list>
  <category><type>1</type><size>did3x4</size><name>3x4</name><sort>1</sort><selected>1</selected><btn_on>https://app100.photobook.example/download/designid/preview/on.jpg</btn_on><btn_out>https://app100.photobook.example/download/designid/preview/off.jpg</btn_out></category>
</category_list></designid>
