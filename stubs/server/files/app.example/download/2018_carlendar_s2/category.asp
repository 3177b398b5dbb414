<?xml version="1.0" encoding="UTF-8"?>
<category_config>
  <category_list>
    <category>
      <code>basic</code>
      <name>Basic</name>
      <btn_on>https://app.example/download/2018_carlendar_s2/thumb/basic_on.png</btn_on>
      <btn_out>https://app.example/download/2018_carlendar_s2/thumb/basic_off.png</btn_out>
      <size>8x6,11x8D,11x8W,15x10,8x6_wood,4x5,6x8,8x4,8x4_wood,11x16_wood,11x16,15x22,11x8S,20x28</size>
      <sort>1</sort>
    </category>
  </category_list>
</category_config>
