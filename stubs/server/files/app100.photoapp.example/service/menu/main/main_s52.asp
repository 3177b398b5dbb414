<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>홈</title></head>
<body>
<!-- the shop's home page (stand-in): each menu entry makes the app's menu call -->
<ul>
<li><a href="#" onclick="javascriptAccessor.getClickData('book_make_hard_6x6'); return false;">포토북</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('ai_photobook_make'); return false;">AI 포토북</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('makeprobook'); return false;">프로북</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('galrilio_make_8x8'); return false;">갈릴리오 북</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('simplebook_make'); return false;">심플북</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('calendar_make_8x6_desk'); return false;">달력</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('photo_make_4x6'); return false;">사진인화 4x6</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('photo_make_5x7'); return false;">사진인화 5x7</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('identi_make'); return false;">증명사진</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('wallet_make'); return false;">지갑사진</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('polaroid_make'); return false;">폴라로이드</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('square_make'); return false;">정사각 인화</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('division_make'); return false;">분할 인화</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('sticker_make_9x8'); return false;">스티커</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('long_sticker_make'); return false;">긴 스티커</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('tincase_make_small'); return false;">틴케이스</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('smarttok_make'); return false;">스마트톡</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('makemagnet'); return false;">마그넷</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('photocard_make_3x5'); return false;">포토카드</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('transparency_card_make'); return false;">투명 포토카드</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('simple_lineframe_make'); return false;">액자</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('aluminum_make'); return false;">알루미늄 액자</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('frame_metal_make'); return false;">메탈 액자</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('cp_canvas_make'); return false;">캔버스</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('case_hard_make'); return false;">폰케이스</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('tumbler_make'); return false;">텀블러</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('photobtn_make'); return false;">포토버튼</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('makemask'); return false;">마스크</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('event_list'); return false;">이벤트</a></li>
<li><a href="#" onclick="javascriptAccessor.getClickData('go_to_basket'); return false;">장바구니</a></li>
</ul>
</body></html>
