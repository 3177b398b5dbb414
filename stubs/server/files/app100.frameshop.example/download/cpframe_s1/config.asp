<?xml version="1.0" encoding="UTF-8"?>
<products>
  <product>
    <name>솔리드 화이트</name>
    <category>8x10</category>
    <version>1</version>
    <size>8x10</size>
    <page_count>1</page_count>
    <layer>solid</layer>
    <origin_price>40000</origin_price>
    <sale_price>32000</sale_price>
    <item code="solid_white" xml="solid_white.xml" background="solid_white.png" thumb="solid_white.png"/>
  </product>
</products>
