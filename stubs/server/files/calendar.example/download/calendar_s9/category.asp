<?xml version="1.0" encoding="UTF-8"?>
<category_config>
  <category_list>
    <category>
      <code>basic</code>
      <name>Basic</name>
      <sort>1</sort>
      <btn_on>https://app.example/download/2018_carlendar_s2/thumb/basic_on.png</btn_on>
      <btn_out>https://app.example/download/2018_carlendar_s2/thumb/basic_off.png</btn_out>
      <size>8x6,11x8D,11x8L,15x10,6x8,8x4,8x6W,8x4W,4x5,11x16W,11x16,15x22,11x8S,20x28</size>
    </category>
  </category_list>
</category_config>
