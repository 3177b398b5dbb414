<?xml version="1.0" encoding="UTF-8"?>
<velrovia>
  <category_list>
    <category><type>poster</type><name>가로형</name><sort>1</sort><direction>width</direction><btn_on></btn_on><btn_out></btn_out></category>
    <category><type>poster</type><name>세로형</name><sort>2</sort><direction>height</direction><btn_on></btn_on><btn_out></btn_out></category>
  </category_list>
</velrovia>
